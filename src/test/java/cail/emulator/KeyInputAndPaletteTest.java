/*
 * Checks that KeyInput splits a key string into modifier flags and the bare key name, and that the
 * default colour palette can be looked up by attribute byte or by attribute name.
 */
package cail.emulator;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class KeyInputAndPaletteTest {
	@Test
	public void keyStringSetsFlagsAndName() {
		KeyInput ki = new KeyInput();
		ki.setKeyString("Ctrl+Shift+F3");
		assertTrue(ki.Ctrl);
		assertTrue(ki.Shift);
		assertFalse(ki.Alt);
		assertEquals("F3", ki.getKeyString());
		ki = new KeyInput();
		ki.setKeyString("Page_Down");
		assertFalse(ki.Ctrl || ki.Shift);
		assertEquals("Page_Down", ki.getKeyString());
	}

	@Test
	public void paletteHasOneRowPerVideoAttribute() {
		ColourPaletteA palette = new EmulatorConfig().getColours();
		// There are 32 rows, one per mix of the five attributes; row 0 is normal and row 31 names
		// all five.
		assertEquals(32, palette.m_arrAttr.length);
		assertEquals("normal", palette.m_arrAttr[0][0]);
		assertEquals("dim reverse", palette.m_arrAttr[5][0]);
		assertEquals("dim blink reverse invisible underline", palette.m_arrAttr[31][0]);
		assertEquals(new Color(0xFF, 0xFF, 0x00), palette.getBkgndColor((byte)4));
		assertEquals(new Color(0x00, 0x00, 0x80), palette.getFrgndColor((byte)4));
		assertEquals(new Color(0x80, 0x00, 0x00), palette.getFrgndColor("dim underline"));
	}
}
