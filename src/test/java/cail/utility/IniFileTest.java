/*
 * Writes an ini file by hand and checks IniFile lookups: section and key names match without case,
 * a value keeps any later = signs, ;-lines are skipped, and missing or non-numeric values give
 * null or -1. After setting, clearing with null and removing a section, the saved file must load
 * back the same, written with CRLF line ends.
 */
package cail.utility;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IniFileTest {
	@Test
	public void readsLooksUpWithoutCaseAndSavesForReadingBack() throws Exception {
		File file = File.createTempFile("ini", ".ini", new File("."));
		Files.writeString(file.toPath(), "; comment\n[Servlet]\nSmartDelay = 300\nName=a=b\n;Hidden=1\n\n[Other]\nSmartDelay=x\n");
		IniFile ini = new IniFile(file.getPath());
		assertEquals("300", ini.getField("servlet", "SMARTDELAY"));
		assertEquals(300, ini.getFieldAsInt("SERVLET", "smartdelay"));
		assertEquals("a=b", ini.getField("Servlet", "Name"));
		assertNull(ini.getField("Servlet", "Hidden"));
		assertNull(ini.getField("Missing", "Name"));
		assertEquals(-1, ini.getFieldAsInt("Servlet", "Missing"));
		assertEquals(-1, ini.getFieldAsInt("Other", "SmartDelay"));

		ini.setField("SERVLET", "smartdelay", "400");
		ini.setField("New", "Key", "v");
		ini.setField("Servlet", "Name", null);
		ini.removeSection("other");
		assertTrue(ini.saveFile(file.getPath()));
		IniFile back = new IniFile(file.getPath());
		assertEquals("400", back.getField("Servlet", "SmartDelay"));
		assertEquals("v", back.getField("new", "key"));
		assertNull(back.getField("Servlet", "Name"));
		assertNull(back.getField("Other", "SmartDelay"));
		assertTrue(Files.readString(file.toPath()).startsWith("[Servlet]\r\nSmartDelay=400\r\n"));
		assertFalse(new IniFile().loadFile(file.getPath() + ".none"));
	}
}
