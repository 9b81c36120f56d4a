/*
 * Checks three Buyer behaviours: input ways filtered by kind after a JSON round trip, detail
 * templates found by parent id, and an exclusion list that is never null.
 */
package com.drarotro.easycapture.core.model.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

public class BuyerTest {

	@Test
	public void inputWaysAreLookedUpByKindAfterAJsonRoundTrip() throws Exception {
		Buyer buyer = new Buyer();
		// A DMS folder way sits between the two local folders, so each kind filter must skip the
		// other kind and keep order: /in/b is second of two.
		buyer.setInputWays(Arrays.asList(new LocalFolderInputWay("/in/a"), new DMSFolderInputWay(new DMSFolder("F1")), new LocalFolderInputWay("/in/b")));
		ObjectMapper mapper = new ObjectMapper();
		Buyer back = mapper.readValue(mapper.writeValueAsString(buyer), Buyer.class);
		assertEquals("/in/b", back.getLocalFolderInput().get(1).getPath());
		assertEquals(2, back.getLocalFolderInput().size());
		assertEquals("F1", back.getDMSFolderInput().get(0).getDmsFolder().getIDDMS());
		assertEquals(1, back.getDMSFolderInput().size());
	}

	@Test
	public void templatesAreFoundByParentAndExclusionsAreNeverNull() {
		Buyer buyer = new Buyer();
		buyer.setTemplates(Arrays.asList(new DetailTemplate("t1", "p1", "invoice"), new DetailTemplate("t2", "p2", "order")));
		assertEquals("t2", buyer.getDetailTemplateFromParentID("p2").getId());
		// An unknown parent id gives null.
		assertNull(buyer.getDetailTemplateFromParentID("p3"));
		// Setting null exclusions still reads back as an empty collection.
		buyer.setInfosToExlude(null);
		assertTrue(buyer.getInfosToExlude().isEmpty());
	}
}
