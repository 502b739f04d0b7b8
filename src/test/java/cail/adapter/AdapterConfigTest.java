/*
 * Checks that AdapterConfig.load reads keys from three sections of an ini file found under the
 * code base, and that a null or missing code base leaves the defaults in place.
 */
package cail.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AdapterConfigTest {
	@Test
	public void loadReadsEmulatorAndAdapterKeysFromTheCodeBase() throws Exception {
		File dir = Files.createTempDirectory(new File(".").toPath(), "config").toFile();
		// Each value differs from the default checked in the second test, such as Port 23 and
		// SmartDelay 5000, so each assertion proves that its key was read.
		Files.writeString(new File(dir, "App.ini").toPath(), "[Emulator]\nAddress=host1\nPort=2323\nMaxPages=3\nSSLEnabled=Yes\n"
			+ "[Servlet]\nCapturing=No\nCaptureFilePrefix=cap_\nSmartDelay=250\nSmartRepeat=4\n"
			+ "[XMLAdapter]\nTransform=no\nTransformationFile=other.xsl\nTransformerFactory=my.Factory\n");
		AdapterConfig config = new AdapterConfig("s1");
		config.setCodeBase(dir.getPath());
		config.m_sInitLocation = "App.ini";
		config.load();
		// getCodeBase returns the path set with a separator appended.
		assertEquals(dir.getPath() + File.separator, config.getCodeBase());
		assertEquals("host1", config.Address);
		assertEquals(2323, config.Port);
		assertEquals(3, config.MaxPages);
		// MaxRows is not in the file, so 24 is the value that load leaves in place.
		assertEquals(24, config.MaxRows);
		assertTrue(config.SSLEnabled);
		assertFalse(config.Capturing);
		assertEquals("cap_", config.CaptureFilePrefix);
		assertEquals(250, config.SmartDelay);
		assertEquals(4, config.SmartRepeat);
		assertFalse(config.Transform);
		assertEquals("other.xsl", config.TransformationFile);
		assertEquals("my.Factory", config.TransformerFactory);
	}

	@Test
	public void missingFileOrCodeBaseKeepsTheDefaults() {
		AdapterConfig config = new AdapterConfig("s2");
		// Both a null code base and a folder without App.ini must load without throwing and leave
		// every default unchanged.
		config.setCodeBase(null);
		config.m_sInitLocation = "App.ini";
		config.load();
		config.setCodeBase("nowhere");
		config.load();
		assertNull(config.Address);
		assertEquals(23, config.Port);
		assertEquals(5000, config.SmartDelay);
		assertTrue(config.Capturing);
		assertEquals("screen.xsl", config.TransformationFile);
	}
}
