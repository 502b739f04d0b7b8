package cail.emulator;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Writes the emulator's exceptions and captures to files.
 */
public class EmulatorLog {
	private EmulatorConfig m_config = null;

	protected EmulatorLog(EmulatorConfig config) {
		m_config = config;
	}
	/**
	 * Appends a dated stack trace to the trace file, and prints it when Debug is on.
	 */
	public void exception(Throwable t) {
		try {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			String sText = new Date() + "\r\n" + sw + "\r\n";
			if (m_config.Debug) System.out.println(sText);
			logToFile(getTraceFile(), sText);
		}
		catch (Exception e) {
		}
	}
	protected String getTraceFile() {
		return ((m_config.getCodeBase() == null) ? "" : m_config.getCodeBase()) + "trace.txt";
	}
	/**
	 * Appends the text to the file, making its folders; write errors are ignored.
	 */
	protected void logToFile(String sFile, String sText) {
		try {
			File file = new File(sFile);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			FileWriter fw = new FileWriter(file, true);
			fw.write(sText);
			fw.close();
		}
		catch (Exception e) {
		}
	}
}
