/*
 * Tests the 6530 HTML and XML adapters built on the webapp folder. twoSessionsAtOnce has two
 * threads share one adapter, each building pages for its own session id, so text of one session
 * turning up in the other's page fails the test. A third test points the XML adapter at a
 * stylesheet that does not exist and expects the untransformed XML, which keeps the stylesheet
 * reference and holds the session text in a CDATA message.
 */
package cail.adapter.tandem6530;

import static org.junit.Assert.*;

import cail.HostStandIn;
import cail.emulator.EmulatorConfig;
import cail.emulator.tandem6530.EmulChar6530;
import cail.emulator.tandem6530.Processor6530;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.Test;

/**
 * The adapters' pages made for two sessions at once, and the XML adapter without its stylesheet;
 * the code base is the webapp folder.
 */
public class AdaptersTest {
	private static final String WEBAPP = new File(HostStandIn.BASE, "src/main/webapp").getAbsolutePath() + File.separator;

	/** Makes pages in two threads at once; each page must hold the text of its own session. */
	private static void twoSessionsAtOnce(Function<String, String> page) throws Exception {
		AtomicReference<String> wrong = new AtomicReference<>();
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			String sOwn = "session" + t;
			threads[t] = new Thread(() -> {
				// Both threads stop as soon as any mismatch is recorded, so a failure ends the run
				// early; a later mismatch may overwrite an earlier one.
				for (int i = 0; i < 300 && wrong.get() == null; i++) {
					String sPage = page.apply(sOwn);
					// A null page counts as a mismatch, because an exception thrown inside the
					// thread would not fail the test, while the recorded text is checked by
					// assertNull after join.
					if (sPage == null || !sPage.contains(sOwn))
						wrong.set(sOwn + " got " + sPage);
				}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		assertNull(wrong.get());
	}

	@Test
	public void htmlPagesOfTwoSessionsKeepTheirSessionIds() throws Exception {
		HTMLAdapter6530 adapter = new HTMLAdapter6530(WEBAPP);
		EmulChar6530[][] screen = (EmulChar6530[][])new Processor6530(new EmulatorConfig()).getEmulCharScreen().getLines(0, 24);
		twoSessionsAtOnce(sSession -> adapter.getParser(sSession).parseToFields(screen));
	}

	@Test
	public void xmlPagesOfTwoSessionsAreTransformedApart() throws Exception {
		XMLAdapter6530 adapter = new XMLAdapter6530(WEBAPP);
		twoSessionsAtOnce(sSession -> adapter.createMessage(sSession));
	}

	@Test
	public void xmlPageWithoutItsStylesheetIsTheRawXml() throws Exception {
		XMLAdapter6530 adapter = new XMLAdapter6530(WEBAPP);
		adapter.setXSLTFile("missing.xsl");
		String sPage = adapter.createMessage("no stylesheet");
		assertNotNull(sPage);
		assertTrue(sPage, sPage.contains("<?xml-stylesheet type=\"text/xsl\" href=\"missing.xsl\"?>"));
		assertTrue(sPage, sPage.contains("<message><![CDATA[no stylesheet]]></message>"));
	}
}
