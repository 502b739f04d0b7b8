/*
 * STAND-IN for the Tandem host, which can't be had here. It speaks the 6530 profile of this
 * project over telnet on 127.0.0.1: a TACL prompt with the commands tedit, print and logoff, and a
 * small TEDIT in block mode that edits real files of FOLDER.
 *
 * Start: java stubs/host/TandemHost.java PORT FOLDER
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TandemHost {
	static final int SOH = 0x01, STX = 0x02, ETX = 0x03, CR = 0x0D, DC1 = 0x11, DC2 = 0x12, DC3 = 0x13, ESC = 0x1B, GS = 0x1D;
	static final int IAC = 0xFF, WILL = 0xFB, WONT = 0xFC, DO = 0xFD, DONT = 0xFE, SB = 0xFA, SE = 0xF0, TTYPE = 24, BINARY = 0;
	static final int KEY_F1 = 0x40, KEY_SF16 = 0x6F, KEY_ENTER = 0x56;
	static final String PROTECTED = "\u0060", UNPROTECTED = "\u0040";
	static final int FIELD_COL = 7;	// 1-based column of the edit screen's field start

	// the TEDIT options: name, notes, value
	static final String[][] OPTIONS = {
		{"Remarks", "remark lines", "ON"}, {"Align Width", "columns", "for ALIGN", "72"},
		{"Auto Word Wrap", "while typing", "OFF"}, {"Overlap", "lines", "2"}, {"Exit Confirmation", "on exit", "ON"},
		{"Paragraph Lines", "blank lines", "1"}, {"Auto Renumber", "on save", "OFF"}, {"Printer Page Size", "lines", "60"},
		{"Return Function", "key", "SPLIT"}, {"Tab Stops", "columns", "9 17 25 33"}, {"Word Stops", " .,;:"},
		{"Sentence Stops", ".?!"}, {"Format Stops", "7"}};

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 10, InetAddress.getByName("127.0.0.1"));
		System.out.println("TandemHost listening on 127.0.0.1:" + server.getLocalPort() + ", files in " + folder);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> new TandemHost(socket, folder).run()).start();
		}
	}

	final Socket m_socket;
	final File m_folder;
	InputStream m_in;
	OutputStream m_out;
	String m_sTermType = null;
	int m_nCommand = 1;
	String[] m_asValues = new String[OPTIONS.length];

	TandemHost(Socket socket, File folder) {
		m_socket = socket;
		m_folder = folder;
		for (int i = 0; i < OPTIONS.length; i++)
			m_asValues[i] = OPTIONS[i][OPTIONS[i].length - 1];
	}

	void run() {
		try (Socket s = m_socket) {
			m_in = s.getInputStream();
			m_out = s.getOutputStream();
			s.setSoTimeout(10000);
			m_out.write(new byte[] {(byte)IAC, (byte)DO, TTYPE, (byte)IAC, (byte)DO, BINARY, (byte)IAC, (byte)WILL, BINARY});
			while (m_sTermType == null)
				readOne();
			if (!m_sTermType.matches("(TN|UB)?653[0X]")) {
				send("\r\nThis host needs a 6530 terminal, not " + m_sTermType + ".\r\n");
				return;
			}
			s.setSoTimeout(0);
			tacl();
		}
		catch (Exception e) {
			// the terminal went away
		}
	}

	// ------------------------------------------------------------ telnet
	/** The next data byte; telnet commands are handled on the way. */
	int read() throws Exception {
		int b;
		while ((b = readOne()) < 0) ;
		return b;
	}

	/** A data byte, or -1 for a telnet command, which is handled. */
	int readOne() throws Exception {
		int b = m_in.read();
		if (b < 0) throw new java.io.EOFException();
		if (b != IAC) return b;
		int cmd = m_in.read();
		if (cmd == IAC) return IAC;
		if (cmd == WILL && m_in.read() == TTYPE)
			m_out.write(new byte[] {(byte)IAC, (byte)SB, TTYPE, 1, (byte)IAC, (byte)SE});
		else if (cmd == WONT || cmd == DO || cmd == DONT) m_in.read();
		else if (cmd == SB) {
			ByteArrayOutputStream sub = new ByteArrayOutputStream();
			for (int c = m_in.read(); c != IAC; c = m_in.read())
				sub.write(c);
			m_in.read();
			byte[] ba = sub.toByteArray();
			if (ba.length > 1 && ba[0] == TTYPE && ba[1] == 0)
				m_sTermType = new String(ba, 2, ba.length - 2, StandardCharsets.ISO_8859_1);
		}
		return -1;
	}

	void send(String s) throws Exception {
		send(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	void send(byte[] ba) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (byte b : ba) {
			bos.write(b);
			if ((b & 0xFF) == IAC) bos.write(IAC);
		}
		m_out.write(bos.toByteArray());
		m_out.flush();
	}

	static String frame(int start, String body) {
		int lrc = 0;
		for (char c : (body + (char)ETX).toCharArray())
			lrc ^= c;
		return (char)start + body + (char)ETX + (char)lrc;
	}

	static String addr(int ctl, int row, int col) {
		return "" + (char)ctl + (char)(row + 0x1F) + (char)(col + 0x1F);
	}

	// ------------------------------------------------------------ TACL
	void tacl() throws Exception {
		// This stub understands only tedit, print and logoff, each with a plain file name. Any
		// other non-empty line, or one with a refused name, gets the ERROR reply, whereas the real
		// command interpreter has a large command set.
		while (true) {
			send("$DAT17B JDOE " + m_nCommand + "> " + (char)ESC + "b");
			String sLine = readLine().trim();
			send("\r\n");
			if (sLine.isEmpty()) continue;
			m_nCommand++;
			String[] asWords = sLine.split("\\s+");
			String sVerb = asWords[0].toLowerCase();
			File file = (asWords.length == 2) ? file(asWords[1]) : null;
			if (sVerb.equals("logoff")) {
				send("LOGOFF\r\n");
				return;
			}
			else if (sVerb.equals("tedit") && file != null) {
				new Tedit(file).run();
				send(frame(SOH, "C") + addr(DC3, 1, 1) + (char)ESC + "J");
			}
			else if (sVerb.equals("print") && file != null && file.isFile()) {
				send((char)ESC + "-1;18O");
				send(Files.readAllBytes(file.toPath()));
				send((char)DC2 + "PRINTED " + asWords[1] + "\r\n");
			}
			else send("ERROR: " + sLine + " is not a command here (tedit FILE, print FILE, logoff)\r\n");
		}
	}

	/** A file of FOLDER, named without a path; null for any other name. */
	File file(String sName) {
		return sName.matches("[A-Za-z0-9_.]+") && !sName.startsWith(".") ? new File(m_folder, sName) : null;
	}

	/** The characters typed up to RETURN; function keys and replies are skipped. */
	String readLine() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int b = read(); b != CR; b = read()) {
			if (b == SOH)
				while (read() != CR) ;
			else if (b >= 0x20) sb.append((char)b);
		}
		return sb.toString();
	}

	/** The next block-mode function key's code. */
	int readKey() throws Exception {
		while (read() != SOH) ;
		int nKey = read();
		while (read() != ETX) ;
		read();
		return nKey;
	}

	/** Asks for the unprotected fields: their text by "row,col" of their first data cell. */
	Map<String, String> readFields() throws Exception {
		send((char)ESC + "<");
		while (read() != STX) ;
		Map<String, String> fields = new HashMap<>();
		String sKey = null;
		StringBuilder sb = new StringBuilder();
		for (int b = read(); b != ETX; b = read()) {
			if (b == DC1) {
				if (sKey != null) fields.put(sKey, sb.toString());
				sKey = (read() - 0x1F) + "," + (read() - 0x1F);
				sb.setLength(0);
			}
			else sb.append((char)b);
		}
		read();
		if (sKey != null) fields.put(sKey, sb.toString());
		return fields;
	}

	// ------------------------------------------------------------ TEDIT
	class Tedit {
		final File m_file;
		final List<String> m_lines = new ArrayList<>();

		Tedit(File file) throws Exception {
			m_file = file;
			if (file.isFile())
				m_lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
		}

		/**
		 * This stub's editor shows and changes only a file's first 24 lines, each cut to 73
		 * characters (80 minus FIELD_COL), with no paging, and recon options is the only command
		 * it acts on. A real full-screen editor pages through the whole file.
		 */
		void run() throws Exception {
			send(frame(SOH, "B"));
			int nScreen = 0;	// 0 edit, 1 command, 2 options, 3 exit question
			showEdit();
			while (true) {
				int nKey = readKey();
				Map<String, String> fields = readFields();
				if (nScreen == 2)
					for (int i = 0; i < OPTIONS.length; i++)
						if (fields.containsKey(optionRow(i) + ",53")) m_asValues[i] = fields.get(optionRow(i) + ",53").trim();
				if (nScreen == 0) {
					apply(fields);
					nScreen = (nKey == KEY_F1) ? 1 : (nKey == KEY_SF16) ? 3 : 0;
				}
				else if (nKey == KEY_F1) nScreen = 0;
				else if (nScreen == 1 && nKey == KEY_ENTER) {
					String sCommand = fields.values().iterator().next().trim();
					if (sCommand.equalsIgnoreCase("recon options")) nScreen = 2;
				}
				else if (nScreen == 3 && nKey == KEY_ENTER) {
					String sAnswer = fields.values().iterator().next().trim();
					if (sAnswer.equalsIgnoreCase("y")) {
						Files.write(m_file.toPath(), m_lines, StandardCharsets.ISO_8859_1);
						return;
					}
					if (sAnswer.equalsIgnoreCase("n")) nScreen = 0;
				}
				if (nScreen == 0) showEdit();
				else if (nScreen == 1) showPrompt("Command:", "TEDIT command, then Enter; F1 back to the file");
				else if (nScreen == 2) showOptions();
				else showPrompt("Exit? (y/n)", "y and Enter write " + m_file.getName() + " and leave");
			}
		}

		/** Lines whose field changed take the field's text. */
		void apply(Map<String, String> fields) {
			for (int r = 1; r <= 24; r++) {
				String sText = fields.get(r + "," + (FIELD_COL + 1));
				if (sText == null || sText.equals(shown(r - 1).replaceAll("\\s+$", ""))) continue;
				while (m_lines.size() < r)
					m_lines.add("");
				m_lines.set(r - 1, sText);
			}
		}

		String shown(int i) {
			String s = (i < m_lines.size()) ? m_lines.get(i) : "";
			return s.length() > 80 - FIELD_COL ? s.substring(0, 80 - FIELD_COL) : s;
		}

		void showEdit() throws Exception {
			StringBuilder sb = new StringBuilder(screenStart("TEDIT " + m_file.getName() + "  F1 command  SF16 exit"));
			for (int r = 1; r <= 24; r++)
				sb.append(addr(DC1, r, 1)).append(String.format("%6d", r))
					.append(addr(DC1, r, FIELD_COL)).append((char)GS).append(" ").append(UNPROTECTED).append(shown(r - 1));
			screenEnd(sb, 1, FIELD_COL + 1);
		}

		void showPrompt(String sPrompt, String sMessage) throws Exception {
			StringBuilder sb = new StringBuilder(screenStart(sMessage));
			int nCol = sPrompt.length() + 2;
			sb.append(addr(DC1, 1, 1)).append(sPrompt).append(addr(DC1, 1, nCol)).append((char)GS).append(" ").append(UNPROTECTED);
			screenEnd(sb, 1, nCol + 1);
		}

		/** The value fields are 5, 9, 12, 15, 18, 21, 24, 27, 30, 36, 38, 40 and 42. */
		void showOptions() throws Exception {
			StringBuilder sb = new StringBuilder(screenStart("Enter sets the values; F1 back to the file"));
			sb.append(addr(DC1, 3, 26)).append("EDIT OPTIONS LIST");
			label(sb, 5, new String[] {"Option", "Notes", ""});
			label(sb, optionRow(9) - 1, new String[] {"Stops", "", "characters"});
			for (int i = 0; i < OPTIONS.length; i++) {
				String[] asOption = OPTIONS[i];
				label(sb, optionRow(i), java.util.Arrays.copyOf(asOption, asOption.length - 1));
				sb.append(addr(DC1, optionRow(i), 52)).append((char)GS).append(" ").append(UNPROTECTED).append(m_asValues[i]);
			}
			screenEnd(sb, optionRow(0), 53);
		}

		int optionRow(int i) {
			return 6 + i + (i >= 9 ? 1 : 0);
		}

		/** Protected label fields at columns 2, 22 and 36 of the row. */
		void label(StringBuilder sb, int nRow, String[] asLabels) {
			int[] anCols = {2, 22, 36};
			for (int i = 0; i < asLabels.length; i++)
				sb.append(addr(DC1, nRow, anCols[i])).append((char)GS).append(" ").append(PROTECTED).append(asLabels[i]);
		}

		String screenStart(String sMessage) {
			return (char)ESC + "W" + (char)ESC + "o" + sMessage + (char)CR;
		}

		void screenEnd(StringBuilder sb, int nRow, int nCol) throws Exception {
			send(sb.append(addr(DC3, nRow, nCol)).append((char)ESC).append("b").toString());
		}
	}
}
