package cail.emulator;

import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

/**
 * The terminal's connection, screen buffer and listeners. A thread of its own connects, speaks
 * telnet and hands the host's data to parse(); the terminal type decides what it means.
 */
public abstract class ProcessorA implements Runnable {
	// telnet bytes
	private final static int IAC = 0xFF, WILL = 0xFB, WONT = 0xFC, DO = 0xFD, DONT = 0xFE, SB = 0xFA, SE = 0xF0;
	private final static int OPT_BINARY = 0, OPT_TTYPE = 24;

	// first visible line of the buffer
	public volatile int m_iStartLine = 0;

	// the wait armed by AdapterAccessA.waits; screenReady() is held back while it runs
	public volatile long m_lMillSecStartToWait = 0;
	public volatile long m_lMillSecToWait = 0;
	public volatile String m_sTextToWait = null;
	public volatile boolean m_bWaitShowChar = false;
	public volatile boolean m_bWaitShowWord = false;
	public volatile boolean m_bWaitingForText = false;

	public volatile boolean m_bKbdLock = false;
	public volatile boolean m_bParsing = false;

	protected EmulatorConfig m_config = null;
	protected EmulCharScreen m_screen = null;
	// cursor in buffer coordinates
	protected Point m_ptCursor = new Point(0, 0);

	private Vector m_vListeners = new Vector();
	private Clipboard m_clipboard = new Clipboard("cail");
	private String m_sApplicationName = null;
	private long m_lCourtesySpan = 0;

	private Socket m_socket = null;
	private InputStream m_in = null;
	private OutputStream m_out = null;
	private Thread m_thread = null;
	private volatile boolean m_bConnected = false;
	private volatile boolean m_bConnecting = false;
	private long m_lLastData = 0;
	private boolean m_bScreenPending = false;

	// telnet state kept across received chunks
	private int m_nTelnetState = 0;
	private ByteArrayOutputStream m_baSub = null;

	public ProcessorA(EmulatorConfig config) {
		m_config = config;
		m_screen = new EmulCharScreen(this);
	}

	// the terminal type's part
	protected abstract void parse(byte[] baData, int nLength);
	protected abstract String getTerminalType();
	public abstract void doNew();
	public abstract void processKeyInput(KeyInput ki);
	public abstract String getStatLineString();
	protected abstract void typeChar(char c);
	protected abstract EmulCharA[] createNewLine(int nWidth, byte nFill);
	protected abstract EmulCharA[][] createNewLineArray(int nLines, int nWidth);

	public EmulatorConfig getConfig() {
		return m_config;
	}
	public EmulCharScreen getEmulCharScreen() {
		return m_screen;
	}
	public void addProcessorListener(ProcessorListener listener) {
		m_vListeners.addElement(listener);
	}
	public void setApplicationName(String sName) {
		m_sApplicationName = sName;
	}
	public void setCourtesySpan(long lMillis) {
		m_lCourtesySpan = lMillis;
	}
	public void handleException(Throwable t) {
		m_config.getLog().exception(t);
	}

	// ---------------------------------------------------------------- connection
	/**
	 * Starts connecting and returns; isConnected() tells when it is done.
	 */
	public synchronized void onConnect() {
		if (m_bConnected || m_bConnecting) return;
		m_bConnecting = true;
		m_thread = new Thread(this, "cail-processor");
		m_thread.setDaemon(true);
		m_thread.start();
	}
	public boolean isConnected() {
		return m_bConnected;
	}
	public boolean isInConnecting() {
		return m_bConnecting;
	}
	/**
	 * The system properties cail.host and cail.port, when set, win over the config's Address and
	 * Port.
	 */
	public void run() {
		try {
			String sHost = System.getProperty("cail.host", m_config.Address);
			int nPort = Integer.getInteger("cail.port", m_config.Port).intValue();
			Socket socket = m_config.SSLEnabled ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			socket.connect(new InetSocketAddress(sHost, nPort), 10000);
			socket.setSoTimeout(20);
			m_socket = socket;
			m_in = socket.getInputStream();
			m_out = socket.getOutputStream();
			m_bConnected = true;
		}
		catch (Exception e) {
			m_bConnecting = false;
			for (int i = 0; i < m_vListeners.size(); i++)
				((ProcessorListener)m_vListeners.elementAt(i)).badAddressOrPort();
			return;
		}
		m_bConnecting = false;
		readLoop();
		m_bConnected = false;
		for (int i = 0; i < m_vListeners.size(); i++)
			((ProcessorListener)m_vListeners.elementAt(i)).justDisconnected();
	}
	private void readLoop() {
		byte[] baBuffer = new byte[4096];
		while (m_bConnected) {
			int nRead = 0;
			try {
				nRead = m_in.read(baBuffer);
			}
			catch (SocketTimeoutException e) {
			}
			catch (Exception e) {
				nRead = -1;
			}
			if (nRead < 0) break;
			if (nRead > 0) {
				m_bParsing = true;
				try {
					dump(baBuffer, nRead);
					receive(baBuffer, nRead);
				}
				catch (Exception e) {
					handleException(e);
				}
				m_lLastData = System.currentTimeMillis();
				m_bScreenPending = true;
				m_bParsing = false;
			}
			checkScreenReady();
		}
	}
	/**
	 * Hook for the bytes as they come from the host.
	 */
	protected void dump(byte[] baData, int nLength) {
	}
	/**
	 * Sends screenReady() once the host has been quiet for the courtesy span, or when an armed
	 * wait ends: its text stands on the screen or its time is up.
	 */
	private void checkScreenReady() {
		long lNow = System.currentTimeMillis();
		if (m_bWaitingForText) {
			String sText = m_sTextToWait;
			if ((sText != null && getScreenText().indexOf(sText) >= 0) || lNow - m_lMillSecStartToWait >= m_lMillSecToWait) {
				m_bWaitingForText = false;
				m_bScreenPending = false;
				fireScreenReady();
			}
		}
		else if (m_bScreenPending && lNow - m_lLastData >= m_lCourtesySpan && isInputBufferEmpty()) {
			m_bScreenPending = false;
			fireScreenReady();
		}
	}
	private void fireScreenReady() {
		for (int i = 0; i < m_vListeners.size(); i++)
			((ProcessorListener)m_vListeners.elementAt(i)).screenReady();
	}
	private String getScreenText() {
		StringBuffer sb = new StringBuffer();
		EmulCharA[][] lines = m_screen.getLines(m_iStartLine, m_config.MaxRows);
		for (int r = 0; lines != null && r < lines.length; r++)
			for (int c = 0; lines[r] != null && c < lines[r].length; c++)
				sb.append(lines[r][c].charValue);
		return sb.toString();
	}
	public boolean isInputBufferEmpty() {
		try {
			return m_in == null || m_in.available() == 0;
		}
		catch (Exception e) {
			return true;
		}
	}
	/**
	 * Ends the connection; may be called more than once.
	 */
	public void doDisconnect() {
		m_bConnected = false;
		try {
			if (m_socket != null) m_socket.close();
		}
		catch (Exception e) {
		}
	}
	/**
	 * Ends the connection and waits for the reader thread to stop.
	 */
	public void close() {
		doDisconnect();
		try {
			if (m_thread != null && m_thread != Thread.currentThread()) m_thread.join(1000);
		}
		catch (Exception e) {
		}
	}
	/**
	 * Sends the bytes to the host, doubling telnet's IAC.
	 */
	protected synchronized void send(byte[] baData) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < baData.length; i++) {
			bos.write(baData[i]);
			if ((baData[i] & 0xFF) == IAC) bos.write(IAC);
		}
		sendRaw(bos.toByteArray());
	}
	private synchronized void sendRaw(byte[] baData) {
		try {
			if (m_out != null && m_bConnected) {
				m_out.write(baData);
				m_out.flush();
			}
		}
		catch (Exception e) {
			handleException(e);
		}
	}
	/**
	 * Telnet: BINARY is accepted and the terminal type is told; other options are refused.
	 */
	private void receive(byte[] baData, int nLength) {
		ByteArrayOutputStream bosData = new ByteArrayOutputStream();
		for (int i = 0; i < nLength; i++) {
			int b = baData[i] & 0xFF;
			switch (m_nTelnetState) {
			case 0:
				if (b == IAC) m_nTelnetState = IAC;
				else bosData.write(b);
				break;
			case IAC:
				m_nTelnetState = 0;
				if (b == IAC) bosData.write(b);
				else if (b == WILL || b == WONT || b == DO || b == DONT) m_nTelnetState = b;
				else if (b == SB) {
					m_baSub = new ByteArrayOutputStream();
					m_nTelnetState = SB;
				}
				break;
			case WILL:
				if (b == OPT_BINARY) sendRaw(new byte[] {(byte)IAC, (byte)DO, (byte)b});
				else sendRaw(new byte[] {(byte)IAC, (byte)DONT, (byte)b});
				m_nTelnetState = 0;
				break;
			case DO:
				if (b == OPT_BINARY || b == OPT_TTYPE) sendRaw(new byte[] {(byte)IAC, (byte)WILL, (byte)b});
				else sendRaw(new byte[] {(byte)IAC, (byte)WONT, (byte)b});
				m_nTelnetState = 0;
				break;
			case WONT:
			case DONT:
				m_nTelnetState = 0;
				break;
			case SB:
				if (b == IAC) m_nTelnetState = SE;
				else m_baSub.write(b);
				break;
			case SE:
				m_nTelnetState = SB;
				if (b == SE) {
					m_nTelnetState = 0;
					byte[] baSub = m_baSub.toByteArray();
					// TTYPE SEND: answer TTYPE IS <type>
					if (baSub.length >= 2 && baSub[0] == OPT_TTYPE && baSub[1] == 1) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bos.write(IAC);
						bos.write(SB);
						bos.write(OPT_TTYPE);
						bos.write(0);
						bos.writeBytes(getTerminalType().getBytes());
						bos.write(IAC);
						bos.write(SE);
						sendRaw(bos.toByteArray());
					}
				}
				else m_baSub.write(b);
				break;
			}
		}
		if (bosData.size() > 0) parse(bosData.toByteArray(), bosData.size());
	}

	// ---------------------------------------------------------------- screen and cursor
	public Point getCursorPos() {
		return new Point(m_ptCursor);
	}
	/**
	 * Sets the cursor in buffer coordinates.
	 */
	public void setCursor(int x, int y) {
		m_ptCursor = new Point(x, y);
		Point p = bufferToScreen(m_ptCursor);
		for (int i = 0; i < m_vListeners.size(); i++)
			((ProcessorListener)m_vListeners.elementAt(i)).cursorChanged(p);
	}
	public Point screenToBuffer(Point p) {
		return new Point(p.x, p.y + m_iStartLine);
	}
	public Point bufferToScreen(Point p) {
		return new Point(p.x, p.y - m_iStartLine);
	}

	// ---------------------------------------------------------------- typing and clipboard
	/**
	 * Types each character as a key; while the keyboard is locked, keys are ignored.
	 */
	public void typeString(String s) {
		for (int i = 0; s != null && i < s.length(); i++)
			if (!m_bKbdLock) typeChar(s.charAt(i));
	}
	public Clipboard getClipboard() {
		return m_clipboard;
	}
	public String getClipBoardString() {
		try {
			return (String)m_clipboard.getData(DataFlavor.stringFlavor);
		}
		catch (Exception e) {
			return null;
		}
	}
	public void pasteString() {
		typeString(getClipBoardString());
	}
}
