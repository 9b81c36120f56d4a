/*
 * Checks that the three value kinds survive a Jackson round trip as their own classes, and how
 * equality treats detected values.
 */
package com.drarotro.easycapture.core.model.part.value;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

public class AValueInfoTest {

	@Test
	public void valuesComeBackFromJsonAsTheSameKind() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		List<AValueInfo> values = Arrays.asList(new ValueInfo("vat", "FR12", "FR 12"), new DetectedValueInfo("siret", "123", "1 23", new Rectangle(1, 2, 3, 4), 2),
				new KeywordValueInfo("kw", Arrays.asList(new ThirdPartKeyword("ACME", null, null, "S"))));
		// The list is read back as abstract AValueInfo, so each element's class must come from the
		// JSON itself.
		List<AValueInfo> back = mapper.readValue(mapper.writeValueAsString(values), new TypeReference<List<AValueInfo>>() {});
		assertEquals(ValueInfo.class, back.get(0).getClass());
		assertEquals(new Rectangle(1, 2, 3, 4), ((DetectedValueInfo) back.get(1)).getRectangle());
		assertEquals("ACME", ((KeywordValueInfo) back.get(2)).getValue().get(0).getKeyword());
	}

	@Test
	public void theSameDetectedValueOnSeveralPagesCountsOnce() {
		// The two vat FR12 values differ in their other arguments, pages 1 and 3 included, yet are
		// equal; a different value or a different index name stays distinct, giving 3.
		assertEquals(3, Arrays.asList(new DetectedValueInfo("vat", "FR12", "FR 12", new Rectangle(1, 1, 2, 2), 1),
				new DetectedValueInfo("vat", "FR12", "FR12", null, 3), new DetectedValueInfo("vat", "FR13", "FR13", null, 1),
				new DetectedValueInfo("siret", "FR12", "FR12", null, 1)).stream().distinct().count());
	}
}
