/*
 * Runs the console programs as separate JVMs against one HostStandIn shared by the whole class and
 * checks what they print. Each program gets the host address and port through system properties
 * and the test JVM's class path. Before each test the host's sample file is restored. The run
 * helper waits for each prompt, types the scripted answer, then collects the rest of the output
 * and requires exit code 0, and each test searches that text for the lines it expects.
 */
package cail;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HelloWorld and HelloWorld1 run as a user runs them, against the host stand-in; each answer is
 * typed once its prompt has shown.
 */
public class ConsoleProgramsTest {
	/**
	 * One host process serves every test, so tests share its port and its file and depend on
	 * resetFile for isolation.
	 */
	private static HostStandIn s_host;

	@BeforeClass
	public static void startHost() throws Exception {
		s_host = new HostStandIn();
	}

	@AfterClass
	public static void stopHost() {
		s_host.stop();
	}

	@Before
	public void resetFile() throws Exception {
		// helloWorldChangesALineOfTheHostFile rewrites a line of cailtst and other tests read
		// fixed lines, so every test starts from the original copy.
		s_host.resetFile();
	}

	/** Runs the program; script holds pairs of a text to wait for and the line to answer. */
	private static String run(String sMain, int nPort, String... script) throws Exception {
		// Merging stderr into stdout puts stack traces into the collected text and leaves one
		// stream to read.
		Process process = new ProcessBuilder(HostStandIn.JAVA, "-Dcail.host=127.0.0.1", "-Dcail.port=" + nPort,
			"-cp", System.getProperty("java.class.path"), sMain).redirectErrorStream(true).start();
		// After 60 seconds it destroys the program, so readLine returns null and the test fails
		// instead of hanging; interrupt cancels it once the output has ended.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(60000);
				process.destroy();
			}
			catch (InterruptedException e) {
			}
		});
		watchdog.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Writer in = new OutputStreamWriter(process.getOutputStream());
		StringBuilder sb = new StringBuilder();
		// The script must have an even length: script[i] is the text to wait for and script[i + 1]
		// is the line to answer.
		for (int i = 0; i < script.length; i += 2) {
			String sLine;
			// Matching is per line with contains, and readLine returns only at a line end or end
			// of stream, so a prompt printed without a newline is seen only when later output
			// completes that line.
			while ((sLine = out.readLine()) != null && !sLine.contains(script[i]))
				sb.append(sLine).append('\n');
			// A null line means the program ended before the prompt appeared; the message shows
			// everything read so far.
			assertNotNull("no " + script[i] + " in\n" + sb, sLine);
			sb.append(sLine).append('\n');
			// The newline ends the answer for the program's line read, and flush is needed because
			// OutputStreamWriter buffers.
			in.write(script[i + 1] + "\n");
			in.flush();
		}
		for (String sLine; (sLine = out.readLine()) != null;)
			sb.append(sLine).append('\n');
		watchdog.interrupt();
		// A program killed by the watchdog does not exit with 0, so it fails here as well.
		assertEquals(0, process.waitFor());
		return sb.toString();
	}

	@Test
	public void helloWorldReadsTeditOptions() throws Exception {
		// Answers A at the main menu, then answers alternate between the 'Any other key' and
		// 'Press Enter' prompts until x.
		String sOut = run("HelloWorld", s_host.m_nPort, "X to exit the program", "A", "Any other key", "A",
			"Press 'Enter'", "", "Any other key", "O", "Press 'Enter'", "", "Any other key", "x");
		assertTrue(sOut, sOut.contains("Remarks =  ON "));
		assertTrue(sOut, sOut.contains("Returned text =EDIT OPTIONS LIST\n"));
		assertTrue(sOut, sOut.contains("Exited Tedit!!!\nClosing session and exiting program!!!"));
	}

	@Test
	public void helloWorldReadsLines() throws Exception {
		String sOut = run("HelloWorld", s_host.m_nPort, "X to exit the program", "B", "any other alpha key", "3",
			"any other alpha key", "25", "any other alpha key", "", "any other alpha key", "12", "any other alpha key", "q");
		assertTrue(sOut, sOut.contains("Line 3 =  Each line of it shows in one field of the edit screen. "));
		assertTrue(sOut, sOut.contains("Invalid line number!!!"));
		assertTrue(sOut, sOut.contains("Line 12 =  Line twelve: the last line the checks need. "));
		assertTrue(sOut, sOut.contains("Exited Tedit!!!\nClosing session and exiting program!!!"));
	}

	@Test
	public void helloWorldChangesALineOfTheHostFile() throws Exception {
		String[] asBefore = s_host.fileLines();
		String sOut = run("HelloWorld", s_host.m_nPort, "X to exit the program", "C", "or 'X' to exit", "8",
			"Enter up to 80 characters", "Line eight, changed from the console", "or 'X' to exit", "X");
		assertTrue(sOut, sOut.contains("Enter up to 80 characters to replace line:  Line eight is here to be changed."));
		assertTrue(sOut, sOut.contains("Exited Tedit!!!"));
		String[] asAfter = s_host.fileLines();
		assertEquals("Line eight, changed from the console", asAfter[7]);
		// Once index 7 is put back, list equality proves that no other line changed and that the
		// line count is the same.
		asAfter[7] = asBefore[7];
		assertEquals(Arrays.asList(asBefore), Arrays.asList(asAfter));
	}

	@Test
	public void helloWorldLeavesOnX() throws Exception {
		String sOut = run("HelloWorld", s_host.m_nPort, "X to exit the program", "X");
		assertTrue(sOut, sOut.contains("Tedit started and visible!!!"));
		assertTrue(sOut, sOut.contains("Sending key Shift-F16"));
		assertTrue(sOut, sOut.contains("Exited Tedit!!!\nClosing session and exiting program!!!"));
	}

	@Test
	public void helloWorld1PrintsTheScreen() throws Exception {
		String sOut = run("HelloWorld1", s_host.m_nPort);
		assertTrue(sOut, sOut.contains("Connected to host!!!\n$DAT17B JDOE 1> "));
	}

	@Test
	public void helloWorld1WithoutHostFails() throws Exception {
		// Nothing is expected to listen on the port above the host's, so the program must report
		// the failure and still exit with 0, as run requires.
		String sOut = run("HelloWorld1", s_host.m_nPort + 1);
		assertTrue(sOut, sOut.contains("Connecting to host!!!\nConnection failed!!!"));
	}
}
