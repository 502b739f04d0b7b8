/*
 * Starts the host program as a separate java process on a free port, working on a copy of its
 * sample file in a new temporary folder under the working directory. Tests reset and read that
 * copy, and stop destroys the process.
 */
package cail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs the host stand-in, stubs/host/TandemHost.java, on a free port with a fresh copy of its
 * sample file cailtst.
 */
public class HostStandIn {
	/**
	 * Defaults to the parent of the working directory when basedir is not set.
	 */
	public static final File BASE = new File(System.getProperty("basedir", ".."));
	public static final String JAVA = System.getProperty("java.home") + "/bin/java";

	public final int m_nPort;
	public final File m_folder;
	private final Process m_process;

	public HostStandIn() throws Exception {
		m_folder = Files.createTempDirectory(new File(".").toPath(), "host").toFile();
		resetFile();
		// Port 0 makes the system pick a free port; the socket is closed so that the host can bind
		// the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			m_nPort = socket.getLocalPort();
		}
		// The java launcher runs the single source file directly, with the port and folder as
		// arguments.
		m_process = new ProcessBuilder(JAVA, new File(BASE, "stubs/host/TandemHost.java").getPath(), "" + m_nPort, m_folder.getPath())
			.redirectErrorStream(true).start();
		// Blocks until the host prints its first line, so tests start only after that line.
		new BufferedReader(new InputStreamReader(m_process.getInputStream())).readLine();
	}

	public void resetFile() throws Exception {
		Files.copy(new File(BASE, "stubs/host/cailtst").toPath(), new File(m_folder, "cailtst").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public String[] fileLines() throws Exception {
		return Files.readAllLines(new File(m_folder, "cailtst").toPath()).toArray(new String[0]);
	}

	public void stop() {
		m_process.destroy();
	}
}
