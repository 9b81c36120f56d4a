/*
 * Checks that DMSConfig enables auto scan by default and keeps one type bind per DMS type id.
 */
package com.drarotro.easycapture.core.model.output.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import org.junit.Test;

public class DMSConfigTest {

	private static DMSTypeBind bind(String idType, String docType) {
		DMSTypeBind bind = new DMSTypeBind();
		bind.setIdType(idType);
		bind.setDocType(docType);
		return bind;
	}

	@Test
	public void scansByDefaultAndABindOfAKnownTypeReplacesItsBind() {
		DMSConfig config = new DMSConfig();
		assertTrue(config.getAutoScan());
		config.addDmsType(bind("T1", "invoice"));
		config.addDmsType(bind("T2", "order"));
		DMSTypeBind updated = bind("T1", "credit");
		// A bind whose id T1 is already present replaces the old one, so the count stays at two.
		// The old document type, invoice, is then no longer found, and credit returns the new
		// instance.
		config.addDmsType(updated);
		assertEquals(2, config.getDmsTypes().size());
		assertSame(updated, config.getDmsTypeByType("credit"));
		assertNull(config.getDmsTypeByType("invoice"));
		assertEquals("T2", config.getDmsTypeByType("order").getIdType());
	}
}
