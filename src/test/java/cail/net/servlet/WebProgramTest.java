/*
 * Drives HTMLAdapter6530Servlet, XMLAdapter6530Servlet, CailStudioServlet, CailJavaServlet and
 * XMLAdapterVT220Servlet, and ScreenAdapter6530 directly, with ServletFakes requests against one
 * HostStandIn that every test shares. setUp copies the webapp folder into a new folder under the
 * working directory, and each servlet gets its canonical path as its real path, so files a session
 * writes, such as printouts, land in the copy. resetFile is called on the host before each test,
 * since tests check lines of s_host.fileLines() after editing them.
 */
package cail.net.servlet;

import static org.junit.Assert.*;

import cail.HostStandIn;
import cail.ServletFakes;
import cail.adapter.tandem6530.ScreenAdapter6530;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlets and the screen adapter's page, with requests as the pages send them, against the
 * host stand-in; the web files are a copy of the webapp folder under target/.
 */
public class WebProgramTest {
	private static HostStandIn s_host;
	private static String s_sRealPath;

	@BeforeClass
	public static void setUp() throws Exception {
		s_host = new HostStandIn();
		Path webapp = Files.createTempDirectory(new File(".").toPath(), "web").resolve("webapp");
		Path source = new File(HostStandIn.BASE, "src/main/webapp").toPath();
		// Files.walk yields the source folder itself first, and relativize turns it into the empty
		// path, so the not-yet-existing webapp folder is made by the first copy. Parents come
		// before their children, so each folder exists before its files are copied in.
		for (Path p : (Iterable<Path>)Files.walk(source)::iterator)
			Files.copy(p, webapp.resolve(source.relativize(p).toString()));
		// The path ends in a separator, so names such as printout/ can be appended directly, as
		// the printout check below does.
		s_sRealPath = webapp.toFile().getCanonicalPath() + File.separator;
	}

	@AfterClass
	public static void tearDown() {
		s_host.stop();
	}

	@Before
	public void resetFile() throws Exception {
		s_host.resetFile();
	}

	private static ServletFakes.Response post(HttpServlet servlet, String... asParams) throws Exception {
		ServletFakes.Response response = new ServletFakes.Response();
		servlet.service(ServletFakes.request(asParams), response.m_response);
		return response;
	}

	private static String page(HttpServlet servlet, String... asParams) throws Exception {
		return post(servlet, asParams).m_page.toString();
	}

	private static String sessionOf(String sPage) {
		// The sessID input may carry its value before or after its name attribute; whichever
		// alternative matched holds the digits.
		Matcher m = Pattern.compile("value=\"(\\d+)\" name=\"sessID\"|name=\"sessID\" value=\"(\\d+)\"").matcher(sPage);
		assertTrue(sPage, m.find());
		return (m.group(1) != null) ? m.group(1) : m.group(2);
	}

	private static HttpServlet servlet(HttpServlet servlet) throws Exception {
		servlet.init(ServletFakes.config(s_sRealPath));
		return servlet;
	}

	@Test
	public void htmlAdapterConnectsAndSendsAChangedField() throws Exception {
		HttpServlet servlet = servlet(new HTMLAdapter6530Servlet());
		String sPage = page(servlet, "action", "connect", "Host", "127.0.0.1", "Port", "" + s_host.m_nPort);
		assertTrue(sPage, sPage.contains("$DAT17B JDOE 1&gt; "));
		String sSession = sessionOf(sPage);
		sPage = page(servlet, "action", "key", "sessID", sSession, "keyInput", "Enter", "typing", "tedit cailtst");
		assertTrue(sPage, sPage.contains("name=\"field2\" value=\"Each line of it shows in one field of the edit screen.\""));
		// The changed line reaches the host's file only after exit: Shift+F16 asks the question
		// and field0 = y answers it. Index 2 is then checked at prompt 2.
		sPage = page(servlet, "action", "key", "sessID", sSession, "keyInput", "Enter", "field2", "Line three from the web", "focus_field", "2");
		assertTrue(sPage, sPage.contains("name=\"field2\" value=\"Line three from the web\""));
		sPage = page(servlet, "action", "key", "sessID", sSession, "keyInput", "Shift+F16");
		assertTrue(sPage, sPage.contains("Exit? (y/n)"));
		sPage = page(servlet, "action", "key", "sessID", sSession, "keyInput", "Enter", "field0", "y");
		assertTrue(sPage, sPage.contains("$DAT17B JDOE 2&gt; "));
		assertEquals("Line three from the web", s_host.fileLines()[2]);
		assertEquals("Connection has been closed", page(servlet, "action", "close", "sessID", sSession).trim());
	}

	@Test
	public void xmlAdapterPageIsTransformedToHtmlWithThePrintout() throws Exception {
		HttpServlet servlet = servlet(new XMLAdapter6530Servlet());
		String sPage = page(servlet, "action", "connect", "Host", "127.0.0.1", "Port", "" + s_host.m_nPort);
		assertTrue(sPage, sPage.startsWith("<html>") && sPage.contains("<form name=\"frmScreen\" method=\"post\">"));
		assertTrue(sPage, sPage.contains("<pre>$DAT17B JDOE 1&gt; "));
		String sSession = sessionOf(sPage);
		sPage = page(servlet, "action", "key", "sessID", sSession, "keyInput", "Enter", "typing", "print cailtst");
		// The printed file comes back as the lpt1 buffer in a page field, and is also written as
		// printout/ plus the session id and _1 under the real path.
		assertTrue(sPage, sPage.contains("name=\"lpt1\" value=\"CAIL test file for the TEDIT session\n"));
		assertTrue(sPage, sPage.contains("PRINTED cailtst"));
		assertTrue(new File(s_sRealPath + "printout/" + sSession + "_1").isFile());
		sPage = page(servlet, "action", "key", "sessID", sSession, "keyInput", "Enter", "typing", "tedit cailtst");
		assertTrue(sPage, sPage.contains("name=\"field0\" type=\"text\" value=\"CAIL test file for the TEDIT session\""));
		// Session id 0 names no session, so the page shows the red error instead.
		sPage = page(servlet, "action", "screen", "sessID", "0");
		assertTrue(sPage, sPage.contains("<p style=\"color: red\">Connection does not exist or has been closed</p>"));
	}

	@Test
	public void screenAdapterPageNamesFieldsAsTheProcessorDoes() throws Exception {
		ScreenAdapter6530 adapter = new ScreenAdapter6530(ServletFakes.config(s_sRealPath));
		adapter.run(ServletFakes.request("action", "connect", "Host", "127.0.0.1", "Port", "" + s_host.m_nPort));
		assertTrue(adapter.getHTMLScreen(), adapter.getHTMLScreen().contains("$DAT17B JDOE 1&gt; "));
		String sSession = adapter.getSessionID();
		String[][] requests = {{"keyInput", "Enter", "typing", "tedit cailtst"}, {"keyInput", "Enter", "field7", "Line eight from the page"},
			{"keyInput", "Shift+F16"}, {"keyInput", "Enter", "field0", "y"}};
		String sPage = null;
		for (int i = 0; i < requests.length; i++) {
			// Each request uses a new ScreenAdapter6530, so the session is found again only
			// through SessionID, not sessID as in the servlets. field7 holds line eight, matching
			// the processor's field numbers.
			adapter = new ScreenAdapter6530(ServletFakes.config(s_sRealPath));
			String[] asAll = java.util.Arrays.copyOf(new String[] {"action", "key", "SessionID", sSession}, 4 + requests[i].length);
			System.arraycopy(requests[i], 0, asAll, 4, requests[i].length);
			adapter.run(ServletFakes.request(asAll));
			sPage = adapter.getHTMLScreen();
			if (i == 0)
				assertTrue(sPage, sPage.contains("name=\"field7\" value=\"Line eight is here to be changed.\""));
		}
		assertTrue(sPage, sPage.contains("$DAT17B JDOE 2&gt; "));
		assertEquals("Line eight from the page", s_host.fileLines()[7]);
	}

	@Test
	public void cailStudioManagesSessionsForServices() throws Exception {
		String sSession = sessionOf(page(servlet(new HTMLAdapter6530Servlet()), "action", "connect", "Host", "127.0.0.1", "Port", "" + s_host.m_nPort));
		HttpServlet studio = servlet(new CailStudioServlet());
		// The service name svc<1> comes back HTML-escaped in the status table.
		post(studio, "Command", "assign", "Session", sSession, "Service", "svc<1>");
		assertTrue(page(studio, "Command", "status").contains("<tr><td>" + sSession + "</td><td>svc&lt;1&gt;</td></tr>"));
		// acquire hands out the assigned session once: a second acquire gets None until release
		// frees it.
		assertEquals(sSession, page(studio, "Command", "acquire", "Service", "svc<1>").trim());
		assertEquals("None", page(studio, "Command", "acquire", "Service", "svc<1>").trim());
		assertEquals("Done.", page(studio, "Command", "release", "Session", sSession).trim());
		assertEquals(sSession, page(studio, "Command", "acquire", "Service", "svc<1>").trim());
		// A request without a Command is redirected to the JSP page.
		assertEquals("ScreenAdapter6530.jsp", post(studio).m_sRedirect);
	}

	@Test
	public void licencesAreRefusedAndVt220EscapesUnknownActions() throws Exception {
		HttpServlet licences = servlet(new CailJavaServlet());
		assertTrue(page(licences, "Authorize", "key1").startsWith("Licence refused"));
		assertEquals("admin.jsp", post(licences).m_sRedirect);
		// The unknown action <b> is echoed HTML-escaped.
		assertEquals("unknown action:&lt;b&gt;", page(servlet(new XMLAdapterVT220Servlet()), "action", "<b>").trim());
	}
}
