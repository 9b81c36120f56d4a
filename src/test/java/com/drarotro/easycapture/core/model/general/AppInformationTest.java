/*
 * Checks that reInitStandardOutput rebuilds the standard outputs from the configured output names,
 * keeping the stage of outputs that already existed and giving new ones a default stage.
 */
package com.drarotro.easycapture.core.model.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import org.junit.Test;

public class AppInformationTest {

	@Test
	public void standardOutputsFollowTheConfiguredOutputsAndKeepTheirStage() {
		// A dynamic proxy implements IOBConfiguration: any call whose first argument is
		// tools.output returns DMS, SCRIPT and UNKNOWN, and every other call returns null.
		IOBConfiguration conf = (IOBConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IOBConfiguration.class},
				(proxy, method, args) -> "tools.output".equals(args[0]) ? new String[] {"DMS", "SCRIPT", "UNKNOWN"} : null);
		AppInformation info = new AppInformation();
		info.setStandardOutput(new ArrayList<>(Arrays.asList(new StandardOutput(OutputType.DMS, AppInformation.OUTPUT.AFTER_EXPORT),
				new StandardOutput(OutputType.FOLDER, AppInformation.OUTPUT.AFTER_VIDEOCODAGE))));
		info.reInitStandardOutput(conf);
		// DMS keeps its AFTER_EXPORT stage, FOLDER is dropped as not configured, SCRIPT is added
		// with AFTER_VIDEOCODAGE, and UNKNOWN, not an OutputType, is skipped.
		assertEquals(Arrays.asList("DMS AFTER_EXPORT", "SCRIPT AFTER_VIDEOCODAGE"),
				info.getStandardOutput().stream().map(o -> o.getOutputType() + " " + o.getUsage()).collect(Collectors.toList()));
		List<StandardOutput> afterExport = info.getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_EXPORT);
		assertEquals(OutputType.DMS, afterExport.get(0).getOutputType());
		// Clearing the filtered list leaves two stored outputs, so getStandardOutputFromUsage
		// returns a separate list.
		afterExport.clear();
		assertEquals(2, info.getStandardOutput().size());
		assertTrue(info.getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_ACCOUNTS_ENTRY).isEmpty());
	}
}
