/*
 * Checks that a list of DMSItem written to JSON with Jackson comes back with each element as its
 * original subtype, folder or document, with its fields.
 */
package com.drarotro.easycapture.core.model.output.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

public class DMSItemTest {

	@Test
	public void itemsComeBackFromJsonAsTheSameKind() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(Arrays.asList(new DMSFolder("F1"), new DMSDocument("D1", "scan", "pdf")));
		// The anonymous TypeReference passes the generic element type DMSItem to Jackson, which a
		// plain List class could not carry.
		List<DMSItem> items = mapper.readValue(json, new TypeReference<List<DMSItem>>() {});
		assertTrue(items.get(0) instanceof DMSFolder);
		assertEquals("F1", items.get(0).getIDDMS());
		DMSDocument document = (DMSDocument) items.get(1);
		assertEquals("D1", document.getIDDMS());
		assertEquals("pdf", document.getExtension());
	}
}
