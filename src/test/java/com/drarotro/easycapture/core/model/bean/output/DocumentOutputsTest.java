/*
 * Exercises DocumentOutputs, which holds one output per OutputType and derives the overall sending
 * state from them. setOutput stores an output under its type. initOutput prepares a configured
 * StandardOutput for sending. removeOldOutputs drops types no longer configured. The DMS output
 * also carries comments waiting to be sent and DMS tasks, reached through the container.
 */
package com.drarotro.easycapture.core.model.bean.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.model.bean.output.DocumentOutput.STATE;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.users.DMSUser;

import java.util.List;

import org.junit.Test;

public class DocumentOutputsTest {

	private static StandardOutput standard(OutputType type) {
		return new StandardOutput(type, AppInformation.OUTPUT.AFTER_VIDEOCODAGE);
	}

	/**
	 * Builds a DMS task with just a task id and the id of the DMS user it belongs to.
	 */
	private static DMSTask task(String idTask, String idDMSUser) {
		DMSTask t = new DMSTask();
		t.setIdTask(idTask);
		t.setIdDMSUser(idDMSUser);
		return t;
	}

	@Test
	public void oneOutputPerTypeAndStatesOfTheWhole() {
		DocumentOutputs outputs = new DocumentOutputs();
		// An empty container does not count as sent.
		assertFalse(outputs.isSentSuccess());
		outputs.setOutput(new DocumentOutputDMS(STATE.WAITING, null, null));
		DocumentOutputDMS sent = new DocumentOutputDMS(STATE.SENT, "D1", null);
		// A second DMS output replaces the first under the same type, and its DMS id becomes the
		// container's.
		outputs.setOutput(sent);
		assertSame(sent, outputs.getOutput(OutputType.DMS));
		assertEquals("D1", outputs.getIDDMS());
		assertTrue(outputs.isSentSuccess());
		outputs.setOutput(new DocumentOutputFolder(STATE.WAITING));
		// A folder output still waiting makes the whole neither sent, nor in progress, nor failed.
		assertFalse(outputs.isSentSuccess() || outputs.isOutputInProgress() || outputs.hasOutputFailed());
		outputs.getOutput(OutputType.FOLDER).setState(STATE.FAILED);
		// getOutput by state returns its own list: clearing it below leaves the failed folder
		// output stored.
		List<DocumentOutput> failed = outputs.getOutput(STATE.FAILED);
		assertEquals(OutputType.FOLDER, failed.get(0).getOutputKey());
		failed.clear();
		assertTrue(outputs.hasOutputFailed() && !outputs.isOutputInProgress());
		// Re-initialising the folder output from its standard configuration puts it in progress
		// and clears the failure.
		outputs.initOutput(standard(OutputType.FOLDER));
		assertTrue(outputs.isOutputInProgress() && !outputs.hasOutputFailed());
	}

	@Test
	public void initKeepsTheDmsCopyAndRemoveDropsUnconfiguredTypes() {
		DocumentOutputs outputs = new DocumentOutputs();
		DocumentOutputDMS dms = new DocumentOutputDMS(STATE.SENT, "D1", List.of(new DMSComment()));
		outputs.setOutput(dms);
		outputs.setOutput(new DocumentOutputFolder(STATE.SENT));
		// FOLDER is not in the configured list and is removed; SCRIPT is configured but absent,
		// and removal does not add it.
		outputs.removeOldOutputs(List.of(standard(OutputType.DMS), standard(OutputType.SCRIPT)));
		assertNull(outputs.getOutput(OutputType.FOLDER));
		// Initialising DMS keeps the existing DMS object and its one comment while moving it to
		// IN_PROGRESS. FOLDER and SCRIPT are created in progress, giving three outputs.
		outputs.initOutput(standard(OutputType.DMS));
		outputs.initOutput(standard(OutputType.FOLDER));
		outputs.initOutput(standard(OutputType.SCRIPT));
		assertSame(dms, outputs.getDMSOutput());
		assertEquals(STATE.IN_PROGRESS, dms.getState());
		assertEquals(1, outputs.getWaitingCommentToBeSent().size());
		assertEquals(STATE.IN_PROGRESS, outputs.getOutput(OutputType.FOLDER).getState());
		assertEquals(STATE.IN_PROGRESS, outputs.getOutput(OutputType.SCRIPT).getState());
		assertEquals(3, outputs.getOutputsToMap().size());
	}

	@Test
	public void externalTaskIsTheTaskOfTheDmsUser() {
		DocumentOutputs outputs = new DocumentOutputs();
		DMSUser user = new DMSUser();
		user.setIdDMSUser("U2");
		assertNull(outputs.getExternalTask(user));
		// With no DMS output, waiting comments are not kept and read back as null.
		outputs.setWaitingCommentToBeSent(List.of(new DMSComment()));
		assertNull(outputs.getWaitingCommentToBeSent());
		DocumentOutputDMS dms = new DocumentOutputDMS(STATE.SENT, "D1", null);
		outputs.setOutput(dms);
		dms.addTask(task("T1", "U1"));
		// Null tasks are accepted by addTask and removeTask without error.
		dms.addTask(null);
		dms.addTask(task("T2", "U2"));
		assertEquals("T2", outputs.getExternalTask(user).getIdTask());
		// A new DMSTask with the same task and user ids removes the stored T2, so removal does not
		// need the same instance.
		dms.removeTask(task("T2", "U2"));
		dms.removeTask(null);
		assertNull(outputs.getExternalTask(user));
		// resetExternalTask empties the DMS output's task list.
		outputs.resetExternalTask();
		assertTrue(dms.getTasks().isEmpty());
	}
}
