/*
 * Loads a small configuration into the factory singleton and checks the typed readers. Strings,
 * integers and longs come back as written, and a list and a comma-separated string both become
 * string arrays. Absent keys give null, the given default or an empty array.
 */
package com.drarotro.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.typesafe.config.ConfigFactory;

public class ConfigurationFactoryTest {

	@Test
	public void readsSettingsAndDefaultsWhenAbsent() {
		ConfigurationFactory factory = ConfigurationFactory.getInstance();
		factory.setEnvironnement(ConfigFactory.parseString("a.text = \"x\"\na.number = 7\na.list = [\"DMS\", \"FOLDER\"]\na.csv = \"pdf, png\""), null);
		IOBConfiguration conf = factory.getConfiguration();

		assertEquals("x", conf.getString("a.text"));
		assertEquals("x", conf.getString("a.text", "d"));
		assertEquals(7, conf.getInt("a.number"));
		assertEquals(7, conf.getInt("a.number", 2));
		assertEquals(7L, conf.getLong("a.number", 3L));
		assertArrayEquals(new String[] { "DMS", "FOLDER" }, conf.getStringArray("a.list"));
		// "pdf, png" is split on the comma with the space after it dropped, giving the same array
		// as a real list would.
		assertArrayEquals(new String[] { "pdf", "png" }, conf.getStringArray("a.csv"));

		assertNull(conf.getString("absent"));
		assertEquals("d", conf.getString("absent", "d"));
		assertEquals(2, conf.getInt("absent", 2));
		assertEquals(3L, conf.getLong("absent", 3L));
		assertEquals(0, conf.getStringArray("absent").length);
	}
}
