package cail.emulator.tandem6530;

import cail.emulator.EmulCharA;
import cail.emulator.EmulatorConfig;
import cail.emulator.KeyInput;
import cail.emulator.ProcessorA;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The 6530 terminal: conversational and block mode, fields, function keys and the printer.
 * Block mode keeps one page, the screen's rows from m_iStartLine on.
 */
public class Processor6530 extends ProcessorA {
	private final static int SOH = 0x01, STX = 0x02, ETX = 0x03, ACK = 0x06, BEL = 0x07, BS = 0x08, HT = 0x09,
		LF = 0x0A, FF = 0x0C, CR = 0x0D, DC1 = 0x11, DC3 = 0x13, NAK = 0x15, ESC = 0x1B, GS = 0x1D;
	private final static byte DATA_PROTECTED = 0x20, DATA_MDT = 0x01, MARK_VIDEO = 0x01, MARK_FIELD = 0x02;
	private final static int KEY_ENTER = 0x56, KEY_PAGE_UP = 0x50, KEY_PAGE_DOWN = 0x55;

	// file that every byte from the host is appended to, when set
	public String m_dumpFile = null;

	private boolean m_bConversational = true;
	private boolean m_bProtect = false;
	// block mode's buffer address, in screen coordinates
	private Point m_ptBufAddr = new Point(0, 0);
	private byte m_nVideo = 0;
	private String m_sMessage = "";
	// the escape or control sequence being received
	private ByteArrayOutputStream m_seq = null;

	// printer: the buffer that takes the data and the byte that ends the job, -1 when none runs
	private String m_sPrintBuffer = null;
	private int m_nPrintTerminator = -1;
	private Hashtable m_htBuffers = new Hashtable();
	private boolean m_bFileWriting = false;
	private String m_sPrintFile = null;
	private int m_nPrintJob = 0;

	private static class PrintBuffer {
		ByteArrayOutputStream bosAll = new ByteArrayOutputStream();
		ByteArrayOutputStream bosJob = new ByteArrayOutputStream();
		Vector vJobs = new Vector();
	}

	public Processor6530(EmulatorConfig config) {
		super(config);
		doNew();
	}
	protected String getTerminalType() {
		return "TN6530";
	}
	/**
	 * Blank screen, cursor home, conversational mode, keyboard unlocked, message cleared.
	 */
	public void doNew() {
		newPage(true);
	}
	/**
	 * A blank page with cursor and buffer address home; conversational mode leaves the keyboard
	 * unlocked, block mode locks it.
	 */
	private void newPage(boolean bConversational) {
		m_screen.clear();
		for (int i = 0; i < m_config.MaxRows; i++)
			m_screen.addElement(createNewLine(m_config.MaxColumns, (byte)' '));
		m_iStartLine = 0;
		m_ptBufAddr = new Point(0, 0);
		setCursor(0, 0);
		m_bConversational = bConversational;
		m_bProtect = false;
		m_bKbdLock = !bConversational;
		m_sMessage = "";
		m_nVideo = 0;
	}
	protected EmulCharA[] createNewLine(int nWidth, byte nFill) {
		EmulChar6530[] line = new EmulChar6530[nWidth];
		for (int i = 0; i < nWidth; i++) {
			line[i] = new EmulChar6530();
			blank(line[i], (char)(nFill & 0xFF));
		}
		return line;
	}
	protected EmulCharA[][] createNewLineArray(int nLines, int nWidth) {
		EmulChar6530[][] lines = new EmulChar6530[nLines][];
		for (int i = 0; i < nLines; i++)
			lines[i] = (EmulChar6530[])createNewLine(nWidth, (byte)' ');
		return lines;
	}
	// a blank cell is protected text
	private static void blank(EmulChar6530 ec, char c) {
		ec.charValue = c;
		ec.setVideoAttribute((byte)0);
		ec.setDataAttribute((byte)0x60);
		ec.setExtAttribute((byte)0);
		ec.setMarkAttribute((byte)0);
	}
	private EmulChar6530 cell(int nCol, int nRow) {
		return ((EmulChar6530[])m_screen.elementAt(m_iStartLine + nRow))[nCol];
	}
	public boolean isConversationalMode() {
		return m_bConversational;
	}

	// ---------------------------------------------------------------- from the host
	protected void dump(byte[] baData, int nLength) {
		if (m_dumpFile == null) return;
		try {
			FileOutputStream fos = new FileOutputStream(m_dumpFile, true);
			fos.write(baData, 0, nLength);
			fos.close();
		}
		catch (Exception e) {
			handleException(e);
		}
	}
	protected void parse(byte[] baData, int nLength) {
		for (int i = 0; i < nLength; i++)
			parseByte(baData[i] & 0xFF);
	}
	private void parseByte(int b) {
		if (m_nPrintTerminator >= 0) {
			print(b);
			return;
		}
		if (m_seq != null) {
			m_seq.write(b);
			byte[] s = m_seq.toByteArray();
			if (isComplete(s)) {
				m_seq = null;
				execute(s);
			}
			return;
		}
		Point p = getCursorPos();
		switch (b) {
		case ESC: case DC1: case DC3: case GS: case SOH:
			m_seq = new ByteArrayOutputStream();
			m_seq.write(b);
			break;
		case BS:
			if (p.x > 0) setCursor(p.x - 1, p.y);
			else if (p.y > m_iStartLine) setCursor(m_config.MaxColumns - 1, p.y - 1);
			break;
		case LF:
			lineFeed();
			break;
		case CR:
			setCursor(0, p.y);
			break;
		case BEL:
			break;
		default:
			if (b >= 0x20 && b != 0x7F) putChar((char)b);
		}
	}
	private static boolean isComplete(byte[] s) {
		int n = s.length;
		switch (s[0]) {
		case DC1: case DC3: case GS:
			return n == 3;
		case SOH:
			return n >= 4 && s[n - 2] == ETX;
		default:
			if (n < 2) return false;
			switch (s[1]) {
			case '6': return n == 3;
			case '[': return n == 5;
			case 'o': return s[n - 1] == CR;
			case '-': return n > 2 && Character.isLetter(s[n - 1]);
			default: return true;
			}
		}
	}
	private void execute(byte[] s) {
		switch (s[0]) {
		case DC1:
			m_ptBufAddr = address(s[1], s[2]);
			break;
		case DC3:
			Point p = screenToBuffer(address(s[1], s[2]));
			setCursor(p.x, p.y);
			break;
		case GS:
			startField(s[1], s[2], (byte)0);
			break;
		case SOH:
			switchMode(s);
			break;
		default:
			escape(s);
		}
	}
	private void escape(byte[] s) {
		switch (s[1]) {
		case '6':
			m_nVideo = (byte)(s[2] & 0x1F);
			writeCell(' ', m_nVideo, MARK_VIDEO);
			break;
		case '[':
			startField(s[2], s[3], s[4]);
			break;
		case 'b':
			m_bKbdLock = false;
			break;
		case 'c':
			m_bKbdLock = true;
			break;
		case 'o':
			m_sMessage = new String(s, 2, s.length - 3, StandardCharsets.ISO_8859_1).replaceAll("\u001b6.", "");
			break;
		case 'J':
			erase(true);
			break;
		case 'K':
			erase(false);
			break;
		case 'W':
			m_bProtect = true;
			for (int r = 0; r < m_config.MaxRows; r++)
				for (int c = 0; c < m_config.MaxColumns; c++)
					blank(cell(c, r), ' ');
			m_ptBufAddr = new Point(0, 0);
			setCursor(0, m_iStartLine);
			break;
		case 'X':
			m_bProtect = false;
			break;
		case '<':
			sendFields();
			break;
		case '-':
			// Esc - dev ; term O: what follows goes raw to the printer up to the terminator
			if (s[s.length - 1] == 'O') {
				String[] asParams = new String(s, 2, s.length - 3).split(";");
				m_sPrintBuffer = "lpt" + (asParams[0].length() > 0 ? asParams[0] : "1");
				m_nPrintTerminator = (asParams.length > 1) ? Integer.parseInt(asParams[1]) : 0x12;
				if (m_htBuffers.get(m_sPrintBuffer) == null) m_htBuffers.put(m_sPrintBuffer, new PrintBuffer());
			}
			break;
		}
	}
	private Point address(byte nRow, byte nCol) {
		return new Point(Math.max(0, Math.min(nCol - 0x20, m_config.MaxColumns - 1)),
			Math.max(0, Math.min(nRow - 0x20, m_config.MaxRows - 1)));
	}
	/**
	 * SOH B ETX LRC enters block mode, SOH C ETX LRC conversational mode; answered with ACK, or
	 * NAK when the LRC is wrong.
	 */
	private void switchMode(byte[] s) {
		if (lrc(s, 1, s.length - 1) != s[s.length - 1]) {
			send(new byte[] {NAK});
			return;
		}
		if (s[1] == 'B' && m_bConversational)
			newPage(false);
		else if (s[1] == 'C') {
			m_bConversational = true;
			m_bProtect = false;
		}
		send(new byte[] {ACK});
	}
	private static byte lrc(byte[] ba, int nFrom, int nTo) {
		byte nLrc = 0;
		for (int i = nFrom; i < nTo; i++)
			nLrc ^= ba[i];
		return nLrc;
	}
	private void putChar(char c) {
		writeCell(c, m_nVideo, (byte)0);
	}
	/**
	 * Writes at the cursor in conversational mode, at the buffer address in block mode, where the
	 * cell keeps its field's attributes; then moves on.
	 */
	private EmulChar6530 writeCell(char c, byte nVideo, byte nMark) {
		EmulChar6530 ec;
		if (m_bConversational) {
			Point p = getCursorPos();
			ec = ((EmulChar6530[])m_screen.elementAt(p.y))[p.x];
			ec.setVideoAttribute(nVideo);
			ec.setMarkAttribute(nMark);
			if (p.x + 1 < m_config.MaxColumns) setCursor(p.x + 1, p.y);
			else {
				setCursor(0, p.y);
				lineFeed();
			}
		}
		else {
			ec = cell(m_ptBufAddr.x, m_ptBufAddr.y);
			if (nMark != 0) {
				ec.setVideoAttribute(nVideo);
				ec.setMarkAttribute(nMark);
			}
			advanceBufAddr();
		}
		ec.charValue = c;
		return ec;
	}
	private void advanceBufAddr() {
		if (m_ptBufAddr.x + 1 < m_config.MaxColumns) m_ptBufAddr = new Point(m_ptBufAddr.x + 1, m_ptBufAddr.y);
		else if (m_ptBufAddr.y + 1 < m_config.MaxRows) m_ptBufAddr = new Point(0, m_ptBufAddr.y + 1);
	}
	/**
	 * Down one row; at the buffer's end a line is added, and the oldest goes beyond
	 * MaxPages * MaxRows lines.
	 */
	private void lineFeed() {
		Point p = getCursorPos();
		if (p.y + 1 < m_screen.size()) {
			setCursor(p.x, p.y + 1);
			return;
		}
		m_screen.addElement(createNewLine(m_config.MaxColumns, (byte)' '));
		if (m_screen.size() > m_config.MaxPages * m_config.MaxRows) m_screen.removeElementAt(0);
		m_iStartLine = Math.max(0, m_screen.size() - m_config.MaxRows);
		setCursor(p.x, m_screen.size() - 1);
	}
	/**
	 * In protect submode a field start takes one cell and gives the cells up to the next field
	 * its attributes; in nonprotect submode it only sets the video attribute.
	 */
	private void startField(byte nVideo, byte nData, byte nExt) {
		Point p = m_ptBufAddr;
		if (!m_bProtect) {
			writeCell(' ', (byte)(nVideo & 0x1F), MARK_VIDEO);
			return;
		}
		for (int c = p.x; c < m_config.MaxColumns && (c == p.x || (cell(c, p.y).getMarkAttribute() & MARK_FIELD) == 0); c++) {
			EmulChar6530 ec = cell(c, p.y);
			ec.setVideoAttribute((byte)(nVideo & 0x1F));
			ec.setDataAttribute(nData);
			ec.setExtAttribute(nExt);
			ec.setMarkAttribute((byte)0);
		}
		cell(p.x, p.y).charValue = ' ';
		cell(p.x, p.y).setMarkAttribute((byte)(MARK_FIELD | MARK_VIDEO));
		advanceBufAddr();
	}
	/**
	 * Esc J to the end of the page, Esc K to the end of the line, from the cursor in
	 * conversational mode and the buffer address in block mode. In protect submode only
	 * unprotected data is blanked, and Esc K stops at the field's end.
	 */
	private void erase(boolean bToPageEnd) {
		Point p = m_bConversational ? bufferToScreen(getCursorPos()) : m_ptBufAddr;
		int nLastRow = bToPageEnd ? m_config.MaxRows - 1 : p.y;
		for (int r = p.y; r <= nLastRow; r++)
			for (int c = (r == p.y) ? p.x : 0; c < m_config.MaxColumns; c++) {
				EmulChar6530 ec = cell(c, r);
				boolean bStart = (ec.getMarkAttribute() & MARK_FIELD) != 0;
				if (!m_bProtect) blank(ec, ' ');
				else if (!bToPageEnd && bStart && c > p.x) break;
				else if (!bStart && (ec.getDataAttribute() & DATA_PROTECTED) == 0) ec.charValue = ' ';
			}
	}

	// ---------------------------------------------------------------- fields
	/**
	 * Each field as {row, start column, end column}; it runs from its start cell to the next one
	 * or to the end of its row.
	 */
	private Vector getFields() {
		Vector vFields = new Vector();
		for (int r = 0; r < m_config.MaxRows; r++)
			for (int c = 0; c < m_config.MaxColumns; c++)
				if ((cell(c, r).getMarkAttribute() & MARK_FIELD) != 0) {
					int nEnd = c + 1;
					while (nEnd < m_config.MaxColumns && (cell(nEnd, r).getMarkAttribute() & MARK_FIELD) == 0)
						nEnd++;
					vFields.addElement(new int[] {r, c, nEnd});
				}
		return vFields;
	}
	private int[] getField(int nField) {
		Vector vFields = getFields();
		return (nField >= 0 && nField < vFields.size()) ? (int[])vFields.elementAt(nField) : null;
	}
	/**
	 * The whole field from its start cell, trailing blanks kept; null when there is no such
	 * field. Block -1 is the current page, the only one kept.
	 */
	public String getDataFromField(int nBlock, int nField) {
		int[] f = getField(nField);
		if (f == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int c = f[1]; c < f[2]; c++)
			sb.append(cell(c, f[0]).charValue);
		return sb.toString();
	}
	/**
	 * The screen position of the field's first data cell.
	 */
	public Point findFieldStartBlock(int nBlock, int nField) {
		int[] f = getField(nField);
		return (f == null) ? null : new Point(f[1] + 1, f[0]);
	}
	/**
	 * Writes the text into the field's data cells, cut to fit and the rest blanked, and sets MDT.
	 */
	public void putDataToField(String sData, int nBlock, int nField) {
		int[] f = getField(nField);
		if (f == null) return;
		for (int c = f[1] + 1; c < f[2]; c++) {
			int i = c - f[1] - 1;
			cell(c, f[0]).charValue = (sData != null && i < sData.length()) ? sData.charAt(i) : ' ';
		}
		setMDT(f[1], f[0]);
	}
	private void setMDT(int nCol, int nRow) {
		for (int c = nCol; c >= 0; c--)
			if ((cell(c, nRow).getMarkAttribute() & MARK_FIELD) != 0) {
				cell(c, nRow).setDataAttribute((byte)(cell(c, nRow).getDataAttribute() | DATA_MDT));
				return;
			}
	}
	/**
	 * The reply to Esc &lt;: STX, then per unprotected field DC1 r c and its text without
	 * trailing blanks, then ETX LRC.
	 */
	private void sendFields() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(STX);
		Vector vFields = getFields();
		for (int i = 0; i < vFields.size(); i++) {
			int[] f = (int[])vFields.elementAt(i);
			if ((cell(f[1], f[0]).getDataAttribute() & DATA_PROTECTED) != 0) continue;
			bos.write(DC1);
			bos.write(f[0] + 0x20);
			bos.write(f[1] + 1 + 0x20);
			bos.writeBytes(getDataFromField(-1, i).substring(1).replaceAll("\\s+$", "").getBytes(StandardCharsets.ISO_8859_1));
		}
		bos.write(ETX);
		byte[] ba = bos.toByteArray();
		bos.write(lrc(ba, 1, ba.length));
		send(bos.toByteArray());
	}

	// ---------------------------------------------------------------- keys
	/**
	 * Conversational mode shows the key and sends it at once. Block mode puts it into the
	 * unprotected field at the cursor, or the next one, and sets MDT. CR is the RETURN key.
	 */
	protected void typeChar(char c) {
		if (c == '\r') {
			doReturn();
			return;
		}
		if (m_bConversational) {
			putChar(c);
			send(new byte[] {(byte)c});
			return;
		}
		Point p = bufferToScreen(getCursorPos());
		int nCols = m_config.MaxColumns;
		for (int i = p.y * nCols + p.x; i < m_config.MaxRows * nCols; i++) {
			EmulChar6530 ec = cell(i % nCols, i / nCols);
			if ((ec.getMarkAttribute() & MARK_FIELD) == 0 && (ec.getDataAttribute() & DATA_PROTECTED) == 0) {
				ec.charValue = c;
				setMDT(i % nCols, i / nCols);
				if (i + 1 < m_config.MaxRows * nCols) setCursor((i + 1) % nCols, (i + 1) / nCols + m_iStartLine);
				return;
			}
		}
	}
	private void doReturn() {
		if (m_bConversational) {
			m_bKbdLock = true;
			send(new byte[] {CR});
		}
		else functionKey(KEY_ENTER);
	}
	/**
	 * Locks the keyboard and sends SOH k r c CR in conversational mode, SOH k page r c ETX LRC
	 * in block mode.
	 */
	private void functionKey(int nCode) {
		Point p = bufferToScreen(getCursorPos());
		m_bKbdLock = true;
		if (m_bConversational)
			send(new byte[] {SOH, (byte)nCode, (byte)(p.y + 0x20), (byte)(p.x + 0x20), CR});
		else {
			byte[] ba = {SOH, (byte)nCode, 0x21, (byte)(p.y + 0x20), (byte)(p.x + 0x20), ETX, 0};
			ba[6] = lrc(ba, 1, 6);
			send(ba);
		}
	}
	/**
	 * Keys are named by their key string (ID_KEYSTRING) or by their key code; F13..F16 come as
	 * Ctrl+F3..F6. Locked, the keyboard ignores them.
	 */
	public void processKeyInput(KeyInput ki) {
		if (ki == null || m_bKbdLock) return;
		String sKey = (ki.getID() == KeyInput.ID_KEYSTRING) ? ki.getKeyString() : keyName(ki.getKeyCode());
		if (sKey == null) {
			if (ki.getKeyChar() >= ' ' && ki.getKeyChar() < 0xFFFF) typeChar(ki.getKeyChar());
		}
		else if (sKey.equalsIgnoreCase("Enter")) doReturn();
		else if (sKey.equalsIgnoreCase("Page_Up") || sKey.equalsIgnoreCase("Page_Down")) {
			boolean bUp = sKey.equalsIgnoreCase("Page_Up");
			if (!m_bConversational) functionKey(bUp ? KEY_PAGE_UP : KEY_PAGE_DOWN);
			else if (bUp) m_iStartLine = Math.max(0, m_iStartLine - m_config.MaxRows);
			else m_iStartLine = Math.min(m_screen.size() - m_config.MaxRows, m_iStartLine + m_config.MaxRows);
		}
		else if (sKey.matches("[Ff]\\d+")) {
			int n = Integer.parseInt(sKey.substring(1));
			if (ki.Ctrl && n >= 3 && n <= 6) n += 10;
			if (n >= 1 && n <= 16) functionKey((ki.Shift ? 0x60 : 0x40) + n - 1);
		}
	}
	private static String keyName(int nKeyCode) {
		if (nKeyCode == KeyEvent.VK_ENTER) return "Enter";
		if (nKeyCode == KeyEvent.VK_PAGE_UP) return "Page_Up";
		if (nKeyCode == KeyEvent.VK_PAGE_DOWN) return "Page_Down";
		if (nKeyCode >= KeyEvent.VK_F1 && nKeyCode <= KeyEvent.VK_F12) return "F" + (nKeyCode - KeyEvent.VK_F1 + 1);
		return null;
	}
	/**
	 * Row 25: the message from column 2, the status from column 67.
	 */
	public String getStatLineString() {
		String sStatus = (m_bConversational ? "CONV" : "BLOCK") + (m_bKbdLock ? " KBD LOCKED" : "");
		return String.format("%-80s", String.format("%-66.66s", " " + m_sMessage) + sStatus);
	}

	// ---------------------------------------------------------------- printer
	/**
	 * Print data goes to the printer's buffer until the terminator, which completes the job. As
	 * text (RawDataDevice off), NUL and control characters other than CR, LF, FF and HT are
	 * dropped.
	 */
	private void print(int b) {
		PrintBuffer pb = (PrintBuffer)m_htBuffers.get(m_sPrintBuffer);
		if (b == m_nPrintTerminator) {
			m_nPrintTerminator = -1;
			if (pb == null) return;
			byte[] baJob = pb.bosJob.toByteArray();
			pb.bosJob.reset();
			pb.vJobs.addElement(baJob);
			m_nPrintJob++;
			if (m_bFileWriting && m_sPrintFile != null) {
				try {
					FileOutputStream fos = new FileOutputStream(m_sPrintFile + m_nPrintJob);
					fos.write(baJob);
					fos.close();
				}
				catch (Exception e) {
					handleException(e);
				}
			}
		}
		else if (pb != null && (m_config.RawDataDevice || b >= 0x20 || b == CR || b == LF || b == FF || b == HT)) {
			pb.bosJob.write(b);
			pb.bosAll.write(b);
		}
	}
	public boolean isBufferEmpty(String sBuffer) {
		PrintBuffer pb = (PrintBuffer)m_htBuffers.get(sBuffer);
		return pb == null || pb.bosAll.size() == 0;
	}
	/**
	 * True when a completed job is in the buffer.
	 */
	public boolean isBufferReady(String sBuffer) {
		PrintBuffer pb = (PrintBuffer)m_htBuffers.get(sBuffer);
		return pb != null && pb.vJobs.size() > 0;
	}
	public String getBufferAsString(String sBuffer) {
		return new String(getBufferAsByteArray(sBuffer), StandardCharsets.ISO_8859_1);
	}
	public byte[] getBufferAsByteArray(String sBuffer) {
		PrintBuffer pb = (PrintBuffer)m_htBuffers.get(sBuffer);
		return (pb == null) ? new byte[0] : pb.bosAll.toByteArray();
	}
	/**
	 * The completed jobs, each as a string.
	 */
	public Vector getCompleteBufferAsStrings(String sBuffer) {
		Vector vJobs = new Vector();
		PrintBuffer pb = (PrintBuffer)m_htBuffers.get(sBuffer);
		for (int i = 0; pb != null && i < pb.vJobs.size(); i++)
			vJobs.addElement(new String((byte[])pb.vJobs.elementAt(i), StandardCharsets.ISO_8859_1));
		return vJobs;
	}
	public void removeBuffer(String sBuffer) {
		m_htBuffers.remove(sBuffer);
	}
	/**
	 * When on, each completed job is also written to sFile followed by the job's number.
	 */
	public void setFileWriting(boolean bWrite, String sFile) {
		m_bFileWriting = bWrite;
		m_sPrintFile = sFile;
	}
}
