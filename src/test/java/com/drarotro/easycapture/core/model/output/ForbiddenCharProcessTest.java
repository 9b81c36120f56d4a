/*
 * Checks how characters not allowed in Windows file names or in DMS names are replaced, each
 * target using its own character set and both sharing one replacement.
 */
package com.drarotro.easycapture.core.model.output;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ForbiddenCharProcessTest {

	@Test
	public void replacesEachWindowsForbiddenCharAndGivesEmptyTextForNull() {
		ForbiddenCharProcess process = new ForbiddenCharProcess();
		// All nine Windows-forbidden characters become an underscore by default, while accented
		// letters, spaces, dashes and brackets are kept.
		assertEquals("a_b_c_d_e_f_g_h_i_j", process.replaceForbiddenCharWindows("a\\b/c:d*e?f\"g<h>i|j"));
		assertEquals("Société 2024-01 (n°1)", process.replaceForbiddenCharWindows("Société 2024-01 (n°1)"));
		// Null input gives an empty string for both targets.
		assertEquals("", process.replaceForbiddenCharWindows(null));
		assertEquals("", process.replaceForbiddenCharDMS(null));
	}

	@Test
	public void eachTargetUsesItsOwnCharactersAndTheReplacement() {
		ForbiddenCharProcess process = new ForbiddenCharProcess();
		process.setForbiddenCharDMS("&;");
		process.setReplacement("-");
		assertEquals("A-B-C/D", process.replaceForbiddenCharDMS("A&B;C/D"));
		// The custom DMS set does not change the Windows set: only the slash is replaced there.
		assertEquals("A&B;C-D", process.replaceForbiddenCharWindows("A&B;C/D"));
		// A null replacement deletes forbidden characters instead of substituting them.
		process.setReplacement(null);
		assertEquals("ABC/D", process.replaceForbiddenCharDMS("A&B;C/D"));
	}
}
