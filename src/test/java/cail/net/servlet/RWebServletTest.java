/*
 * Writes a session list of three sections, sect_001 to sect_003, each naming an html and an ini
 * file that are also written. The one test then sends Manage and MANFUNC requests to RWebServlet,
 * checking both the reply page and the files after each step.
 */
package cail.net.servlet;

import static org.junit.Assert.*;

import cail.ServletFakes;
import cail.utility.IniFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The session list commands; the servlet's base folder, a Windows path, is a folder of that name
 * in the working directory (target/), and its list CAILLIST.txt a file beside it.
 */
public class RWebServletTest {
	/**
	 * Where the separator is /, File reads the backslashes as ordinary characters, so this whole
	 * string names one relative folder.
	 */
	private static final String BASE = "C:\\Program Files\\ReflectionServer\\jakarta-tomcat\\webapps\\rweb\\";

	private static String page(RWebServlet servlet, String... asParams) throws Exception {
		ServletFakes.Response response = new ServletFakes.Response();
		servlet.service(ServletFakes.request(asParams), response.m_response);
		return response.m_page.toString().trim();
	}

	@Test
	public void commandsKeepTheListAndItsPages() throws Exception {
		File list = new File(BASE + "CAILLIST.txt");
		File dir = new File(BASE);
		dir.mkdirs();
		IniFile ini = new IniFile();
		for (int i = 1; i <= 3; i++) {
			ini.setField("sect_00" + i, "source", "s" + i + ".html");
			ini.setField("sect_00" + i, "inifile", "s" + i + ".ini");
			ini.setField("sect_00" + i, "name", "session" + i);
			Files.writeString(new File(dir, "s" + i + ".html").toPath(), "page " + i);
			Files.writeString(new File(dir, "s" + i + ".ini").toPath(), "ini " + i);
		}
		ini.saveFile(list.getPath());
		Files.writeString(new File(dir, "tmpl.html").toPath(), "<html><Param name=\"File\" value=\"old.ini\"></html>");
		RWebServlet servlet = new RWebServlet();
		servlet.init(ServletFakes.config("."));

		assertEquals(Files.readString(list.toPath()).trim(), page(servlet, "Manage", "true"));
		assertEquals("page 1", page(servlet, "MANFUNC", "detail", "File", "s1.html"));
		assertEquals("Invalid file", page(servlet, "MANFUNC", "detail", "File", "../s1.html"));
		// SAVSTART, SAVADD and SAVDone build one file over three requests. The check expects a,
		// CRLF, b at the start, so the © and & are not kept, and only whitespace lies between the
		// four parts.
		assertEquals("Next", page(servlet, "MANFUNC", "SAVSTART", "File", "new.txt", "content", "a\u00a9&b"));
		assertEquals("Next", page(servlet, "MANFUNC", "SAVADD", "File", "new.txt", "content", "c"));
		assertEquals("OK", page(servlet, "MANFUNC", "SAVDone", "File", "new.txt", "content", "d"));
		String sSaved = Files.readString(new File(dir, "new.txt").toPath());
		assertTrue(sSaved, sSaved.startsWith("a\r\nb") && sSaved.replaceAll("\\s", "").equals("abcd"));

		assertEquals("OK", page(servlet, "MANFUNC", "INIUpdate", "SessionID", "sect_001", "SessionHost", "h1", "SessionPort", "23"));
		assertEquals("h1", new IniFile(list.getPath()).getField("sect_001", "SessionHost"));
		// NEWini copies tmpl.html to s4.html, points its File param at s4.ini under BASE with
		// forward slashes, and adds sect_004 with source s4.html.
		assertEquals("OK", page(servlet, "MANFUNC", "NEWini", "SessionHTML", "tmpl.html", "SessionINI", "s4.ini", "SessionNAME", "s4",
			"SessionID", "sect_004", "SessionHost", "h4", "SessionPort", "24"));
		assertEquals("s4.html", new IniFile(list.getPath()).getField("sect_004", "source"));
		assertEquals("<html><PARAM name=\"File\" \tvalue=\"C:/Program Files/ReflectionServer/jakarta-tomcat/webapps/rweb/s4.ini\"></html>",
			Files.readString(new File(dir, "s4.html").toPath()).trim());

		// Deleting sect_002 removes its two files and moves later sections down by one: session3
		// becomes sect_002, the new session becomes sect_003, and sect_004 no longer exists.
		assertEquals("OK", page(servlet, "MANFUNC", "DELETE", "SessionID", "sect_002"));
		IniFile after = new IniFile(list.getPath());
		assertEquals("session1", after.getField("sect_001", "name"));
		assertEquals("session3", after.getField("sect_002", "name"));
		assertEquals("s4.html", after.getField("sect_003", "source"));
		assertNull(after.getField("sect_004", "source"));
		assertFalse(new File(dir, "s2.html").exists());
		assertFalse(new File(dir, "s2.ini").exists());
		assertTrue(new File(dir, "s3.html").exists());
	}
}
