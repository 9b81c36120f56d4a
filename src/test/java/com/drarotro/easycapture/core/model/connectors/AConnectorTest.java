/*
 * Checks that connectors written to JSON with Jackson and read back as the abstract AConnector
 * come back as their concrete class, WindowsFolder or ScriptConnector, with their own fields
 * intact.
 */
package com.drarotro.easycapture.core.model.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.model.connectors.output.WindowsFolder;
import com.drarotro.easycapture.core.model.output.script.ScriptConnector;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

public class AConnectorTest {

	@Test
	public void connectorsComeBackFromJsonAsTheSameKind() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// The WindowsFolder carries 3 scheduled documents and the BUYER gather option, both
		// checked after the round trip.
		AConnector folder = mapper.readValue(mapper.writeValueAsString(new WindowsFolder(null, true, true, 3, WindowsFolder.GATHER_OPTION.BUYER)), AConnector.class);
		assertTrue(folder instanceof WindowsFolder);
		assertEquals(3, ((WindowsFolder) folder).getNbScheduledDocuments());
		assertEquals(WindowsFolder.GATHER_OPTION.BUYER, ((WindowsFolder) folder).getGatherOption());
		// The script name run.sh must survive too, showing the subtype's own fields are read and
		// not only its kind.
		AConnector script = mapper.readValue(mapper.writeValueAsString(new ScriptConnector(null, true, "run.sh")), AConnector.class);
		assertTrue(script instanceof ScriptConnector);
		assertEquals("run.sh", ((ScriptConnector) script).getScript());
	}
}
