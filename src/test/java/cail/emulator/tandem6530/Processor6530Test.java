package cail.emulator.tandem6530;

import static org.junit.Assert.*;

import cail.emulator.EmulatorConfig;
import cail.emulator.KeyInput;
import cail.emulator.ProcessorListener;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The 6530 terminal against a loopback peer that plays the host.
 */
public class Processor6530Test {
	private ServerSocket m_server;
	private Socket m_peer;
	private InputStream m_in;
	private OutputStream m_out;
	private EmulatorConfig m_config;
	private Processor6530 m_proc;
	private final AtomicInteger m_nScreenReady = new AtomicInteger();
	private final AtomicInteger m_nDisconnected = new AtomicInteger();
	private final AtomicInteger m_nBadAddress = new AtomicInteger();
	private volatile Point m_ptCursor;

	@Before
	public void connect() throws Exception {
		m_server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		m_proc = newProcessor(m_server.getLocalPort());
		m_proc.onConnect();
		m_peer = m_server.accept();
		m_peer.setSoTimeout(5000);
		m_in = m_peer.getInputStream();
		m_out = m_peer.getOutputStream();
		waitFor(() -> m_proc.isConnected());
	}

	@After
	public void close() throws Exception {
		m_proc.close();
		m_server.close();
	}

	private Processor6530 newProcessor(int nPort) {
		m_config = new EmulatorConfig();
		m_config.Address = "127.0.0.1";
		m_config.Port = nPort;
		m_config.MaxPages = 2;
		Processor6530 proc = new Processor6530(m_config);
		proc.addProcessorListener(new ProcessorListener() {
			public void cursorChanged(Point p) { m_ptCursor = p; }
			public void justDisconnected() { m_nDisconnected.incrementAndGet(); }
			public void screenReady() { m_nScreenReady.incrementAndGet(); }
			public void badAddressOrPort() { m_nBadAddress.incrementAndGet(); }
			public void badLicence(String s) { }
		});
		return proc;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		long lEnd = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			Thread.sleep(10);
		}
	}

	/** Sends host bytes and waits until the terminal has handled them. */
	private void host(Object... parts) throws Exception {
		int nBefore = m_nScreenReady.get();
		m_out.write(bytes(parts));
		m_out.flush();
		waitFor(() -> m_nScreenReady.get() > nBefore && !m_proc.m_bParsing);
	}

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Object o : parts)
			if (o instanceof String) bos.writeBytes(((String)o).getBytes(StandardCharsets.ISO_8859_1));
			else if (o instanceof byte[]) bos.writeBytes((byte[])o);
			else bos.write((Integer)o);
		return bos.toByteArray();
	}

	private byte[] read(int n) throws Exception {
		byte[] ba = new byte[n];
		for (int i = 0; i < n; i++)
			ba[i] = (byte)m_in.read();
		return ba;
	}

	private String row(int nRow) {
		StringBuilder sb = new StringBuilder();
		for (Object ec : (Object[])m_proc.getEmulCharScreen().elementAt(m_proc.m_iStartLine + nRow))
			sb.append(((EmulChar6530)ec).charValue);
		return sb.toString().replaceAll("\\s+$", "");
	}

	private EmulChar6530 cell(int nCol, int nRow) {
		return ((EmulChar6530[])m_proc.getEmulCharScreen().elementAt(m_proc.m_iStartLine + nRow))[nCol];
	}

	private void key(String sKey) {
		KeyInput ki = new KeyInput();
		ki.setID(KeyInput.ID_KEYSTRING);
		ki.setKeyString(sKey);
		m_proc.processKeyInput(ki);
	}

	private static byte lrc(int... an) {
		int n = 0;
		for (int b : an) n ^= b;
		return (byte)n;
	}

	private void enterBlockMode() throws Exception {
		host(0x01, "B", 0x03, 0x41);
		assertEquals(0x06, m_in.read());
	}

	@Test
	public void telnetAnswersTerminalTypeAndRefusesOtherOptions() throws Exception {
		m_out.write(bytes(0xFF, 0xFD, 24, 0xFF, 0xFD, 1, 0xFF, 0xFB, 0, 0xFF, 0xFA, 24, 1, 0xFF, 0xF0, "A", 0xFF, 0xFF));
		byte[] expected = bytes(0xFF, 0xFB, 24, 0xFF, 0xFC, 1, 0xFF, 0xFD, 0, 0xFF, 0xFA, 24, 0, "TN6530", 0xFF, 0xF0);
		assertArrayEquals(expected, read(expected.length));
		waitFor(() -> row(0).equals("A\u00ff"));
	}

	@Test
	public void conversationalCursorEraseAndScrolling() throws Exception {
		host("hello\r\nworld", 0x13, 0x21, 0x24, "X");
		assertEquals("hello", row(0));
		assertEquals("worlX", row(1));
		assertEquals(new Point(5, 1), m_ptCursor);
		host(0x13, 0x20, 0x22, 0x1B, "K", 0x13, 0x21, 0x20, 0x1B, "J");
		assertEquals("he", row(0));
		assertEquals("", row(1));
		host(0x13, 0x37, 0x20, "bottom\r\nnext");
		assertEquals(1, m_proc.m_iStartLine);
		assertEquals("next", row(23));
		assertEquals("bottom", row(22));
		host("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		assertEquals(2 * 24, m_proc.getEmulCharScreen().size());
		assertEquals(24, m_proc.m_iStartLine);
		assertEquals(new Point(4, 23), m_proc.bufferToScreen(m_proc.getCursorPos()));
		assertTrue(m_proc.getStatLineString().startsWith(String.format("%66s", "") + "CONV"));
	}

	@Test
	public void growingTheScreenKeepsItsRowsAndAddsBlankOnes() throws Exception {
		host("top", 0x13, 0x37, 0x20, "last");
		m_proc.getEmulCharScreen().resizeScr(50, 80);
		assertEquals(50, m_proc.getEmulCharScreen().size());
		assertEquals("top", row(0));
		assertEquals("last", row(23));
		assertEquals("", row(49).trim());
	}

	@Test
	public void returnSendsCrAndLocksUntilEscB() throws Exception {
		m_proc.typeString("ls\r");
		assertArrayEquals("ls\r".getBytes(), read(3));
		assertTrue(m_proc.m_bKbdLock);
		assertTrue(m_proc.getStatLineString().contains("CONV KBD LOCKED"));
		m_proc.typeString("x");
		key("F1");
		host(0x1B, "b");
		assertFalse(m_proc.m_bKbdLock);
		m_proc.typeString("y");
		assertEquals('y', m_in.read());
		assertEquals("lsy", row(0));
	}

	@Test
	public void functionKeysInConversationalMode() throws Exception {
		host(0x13, 0x22, 0x25);
		key("F1");
		assertArrayEquals(bytes(0x01, 0x40, 0x22, 0x25, 0x0D), read(5));
		assertTrue(m_proc.m_bKbdLock);
		host(0x1B, "b");
		key("Ctrl+Shift+F6");
		assertArrayEquals(bytes(0x01, 0x6F, 0x22, 0x25, 0x0D), read(5));
		host(0x1B, "b");
		KeyInput ki = new KeyInput(0, 0, 0, '\0');
		ki.Shift = true;
		ki.setKeyCode(123);
		m_proc.processKeyInput(ki);
		assertArrayEquals(bytes(0x01, 0x6B, 0x22, 0x25, 0x0D), read(5));
	}

	@Test
	public void armedWaitHoldsScreenReadyUntilTextOrTimeout() throws Exception {
		m_proc.m_lMillSecStartToWait = System.currentTimeMillis();
		m_proc.m_lMillSecToWait = 10000;
		m_proc.m_sTextToWait = "READY";
		m_proc.m_bWaitingForText = true;
		int nBefore = m_nScreenReady.get();
		m_out.write("not yet ".getBytes());
		waitFor(() -> row(0).equals("not yet"));
		Thread.sleep(200);
		assertEquals(nBefore, m_nScreenReady.get());
		assertTrue(m_proc.m_bWaitingForText);
		host("READY");
		assertFalse(m_proc.m_bWaitingForText);

		m_proc.m_lMillSecStartToWait = System.currentTimeMillis();
		m_proc.m_lMillSecToWait = 200;
		m_proc.m_bWaitingForText = true;
		int nAfter = m_nScreenReady.get();
		waitFor(() -> m_nScreenReady.get() > nAfter);
		assertFalse(m_proc.m_bWaitingForText);
	}

	@Test
	public void blockModeFieldsAttributesAndMarks() throws Exception {
		enterBlockMode();
		assertFalse(m_proc.isConversationalMode());
		assertTrue(m_proc.m_bKbdLock);
		assertTrue(m_proc.getStatLineString().contains("BLOCK KBD LOCKED"));
		host(0x1B, "W", 0x1B, "oEdit me\r", 0x11, 0x20, 0x20, "Name:", 0x11, 0x20, 0x26, 0x1D, 0x24, 0x40, "abc",
			0x11, 0x20, 0x30, 0x1B, "[", 0x20, 0x60, 0x44, "ro", 0x11, 0x21, 0x20, 0x1D, 0x30, 0x40);
		assertEquals(" Edit me", m_proc.getStatLineString().substring(0, 8));
		assertEquals('N', cell(0, 0).charValue);
		assertEquals(0x60, cell(0, 0).getDataAttribute());
		assertEquals(0x03, cell(6, 0).getMarkAttribute());
		assertEquals(4, cell(6, 0).getVideoAttribute());
		assertEquals(0x40, cell(6, 0).getDataAttribute());
		assertEquals(4, cell(7, 0).getVideoAttribute());
		assertEquals(0, cell(7, 0).getMarkAttribute());
		assertEquals(0x44, cell(16, 0).getExtAttribute());
		assertEquals(16, cell(0, 1).getVideoAttribute());

		assertEquals(" abc      ", m_proc.getDataFromField(-1, 0));
		assertEquals(" ro", m_proc.getDataFromField(-1, 1).substring(0, 3));
		assertEquals(80, m_proc.getDataFromField(-1, 2).length());
		assertNull(m_proc.getDataFromField(-1, 3));
		assertEquals(new Point(7, 0), m_proc.findFieldStartBlock(-1, 0));
		assertEquals(new Point(1, 1), m_proc.findFieldStartBlock(-1, 2));
		assertNull(m_proc.findFieldStartBlock(-1, 3));

		m_proc.putDataToField("0123456789ABC", -1, 0);
		assertEquals(" 012345678", m_proc.getDataFromField(-1, 0));
		assertEquals(0x41, cell(6, 0).getDataAttribute());

		// typing runs over the field's end and the protected field to the next unprotected one
		host(0x1B, "b");
		m_proc.setCursor(13, m_proc.m_iStartLine);
		m_proc.typeString("xyzQ");
		assertEquals(" 012345xyz", m_proc.getDataFromField(-1, 0));
		assertEquals(" Q", m_proc.getDataFromField(-1, 2).substring(0, 2));
		assertEquals(0x41, cell(0, 1).getDataAttribute());
		assertEquals(new Point(2, 1), m_proc.bufferToScreen(m_proc.getCursorPos()));
	}

	@Test
	public void blockModeKeysAndReadReply() throws Exception {
		enterBlockMode();
		host(0x1B, "W", 0x11, 0x20, 0x26, 0x1D, 0x20, 0x40, "abc  ", 0x11, 0x20, 0x30, 0x1D, 0x20, 0x60, "ro",
			0x11, 0x21, 0x20, 0x1D, 0x20, 0x40, 0x13, 0x20, 0x27, 0x1B, "b");
		key("F1");
		assertArrayEquals(bytes(0x01, 0x40, 0x21, 0x20, 0x27, 0x03, lrc(0x40, 0x21, 0x20, 0x27, 0x03) & 0xFF), read(7));
		host(0x1B, "b");
		key("Enter");
		assertArrayEquals(bytes(0x01, 0x56, 0x21, 0x20, 0x27, 0x03, lrc(0x56, 0x21, 0x20, 0x27, 0x03) & 0xFF), read(7));
		host(0x1B, "b");
		key("Page_Down");
		assertEquals(0x55, read(2)[1]);
		read(5);

		m_out.write(bytes(0x1B, "<"));
		byte[] body = bytes(0x11, 0x20, 0x27, "abc", 0x11, 0x21, 0x21, 0x03);
		byte[] reply = read(body.length + 2);
		assertEquals(0x02, reply[0]);
		assertArrayEquals(body, Arrays.copyOfRange(reply, 1, body.length + 1));
		byte nLrc = 0;
		for (byte b : body) nLrc ^= b;
		assertEquals(nLrc, reply[body.length + 1]);

		host(0x01, "C", 0x03, 0x40);
		assertEquals(0x06, m_in.read());
		assertTrue(m_proc.isConversationalMode());
		host(0x01, "C", 0x03, 0x41);
		assertEquals(0x15, m_in.read());
	}

	@Test
	public void printerBuffersJobsFilesAndDump() throws Exception {
		File dir = Files.createTempDirectory(new File(".").toPath(), "print").toFile();
		m_proc.m_dumpFile = new File(dir, "dump").getPath();
		m_proc.setFileWriting(true, new File(dir, "job_").getPath());
		byte[] data = bytes(0x1B, "-1;18O", "page one\r\n", 0x00, 0x01, "\f", 0x12, "\r\nback", 0x1B, "-1;18Oopen");
		host(data);
		assertEquals("back", row(1));
		assertTrue(m_proc.isBufferReady("lpt1"));
		assertEquals(Arrays.asList("page one\r\n\f"), m_proc.getCompleteBufferAsStrings("lpt1"));
		assertEquals("page one\r\n\fopen", m_proc.getBufferAsString("lpt1"));
		assertEquals("page one\r\n\f", Files.readString(new File(dir, "job_1").toPath()));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "dump").toPath()));

		m_config.RawDataDevice = true;
		host(0x01, 0x12);
		assertEquals("open\u0001", m_proc.getCompleteBufferAsStrings("lpt1").get(1));
		m_proc.removeBuffer("lpt1");
		assertTrue(m_proc.isBufferEmpty("lpt1"));
		assertFalse(m_proc.isBufferReady("lpt1"));
	}

	@Test
	public void disconnectAndBadAddress() throws Exception {
		m_peer.close();
		waitFor(() -> m_nDisconnected.get() == 1);
		assertFalse(m_proc.isConnected());
		m_proc.close();
		m_proc.close();

		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		Processor6530 proc = newProcessor(closed.getLocalPort());
		proc.onConnect();
		waitFor(() -> m_nBadAddress.get() == 1);
		assertFalse(proc.isConnected());
		assertFalse(proc.isInConnecting());
	}
}
