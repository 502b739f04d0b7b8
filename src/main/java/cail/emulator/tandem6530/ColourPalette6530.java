package cail.emulator.tandem6530;

import cail.emulator.ColourPaletteA;

/**
 * The 6530 palette: one row per video attribute 0..31, keyed by the attribute's words.
 */
public class ColourPalette6530 extends ColourPaletteA {
	private final static String[] VIDEO_WORDS = {"dim", "blink", "reverse", "invisible", "underline"};

	// {background, foreground} per video attribute, as the HTML screen parser shows them
	private final static String[][] COLOURS = {
		{CTT_DARK_BLUE, CTT_YELLOW}, {CTT_DARK_BLUE, CTT_DARK_YELLOW}, {CTT_BLUE, CTT_YELLOW}, {CTT_BLUE, CTT_DARK_YELLOW},
		{CTT_YELLOW, CTT_DARK_BLUE}, {CTT_DARK_YELLOW, CTT_DARK_BLUE}, {CTT_YELLOW, CTT_BLACK}, {CTT_DARK_YELLOW, CTT_BLUE},
		{CTT_DARK_BLUE, CTT_DARK_BLUE}, {CTT_DARK_BLUE, CTT_DARK_BLUE}, {CTT_BLUE, CTT_BLUE}, {CTT_BLUE, CTT_BLUE},
		{CTT_YELLOW, CTT_YELLOW}, {CTT_DARK_YELLOW, CTT_DARK_YELLOW}, {CTT_YELLOW, CTT_YELLOW}, {CTT_DARK_YELLOW, CTT_DARK_YELLOW},
		{CTT_BLACK, CTT_RED}, {CTT_BLACK, CTT_DARK_RED}, {CTT_BLACK, CTT_RED}, {CTT_BLACK, CTT_DARK_RED},
		{CTT_DARK_RED, CTT_BLACK}, {CTT_DARK_RED, CTT_BLACK}, {CTT_RED, CTT_BLACK}, {CTT_RED, CTT_BLACK},
		{CTT_BLACK, CTT_BLACK}, {CTT_BLACK, CTT_BLACK}, {CTT_BLACK, CTT_BLACK}, {CTT_BLACK, CTT_BLACK},
		{CTT_DARK_RED, CTT_DARK_RED}, {CTT_DARK_RED, CTT_DARK_RED}, {CTT_RED, CTT_RED}, {CTT_RED, CTT_RED}
	};

	public void initialize() {
		m_arrAttr = new String[COLOURS.length][];
		for (int i = 0; i < COLOURS.length; i++)
			m_arrAttr[i] = new String[] {decodeVideoAttr((byte)i), COLOURS[i][0], COLOURS[i][1]};
	}
	/**
	 * The words of the set bits, such as "dim reverse"; "normal" for 0.
	 */
	protected String decodeVideoAttr(byte nVidAtt) {
		String sKey = "";
		for (int i = 0; i < VIDEO_WORDS.length; i++)
			if ((nVidAtt & (1 << i)) != 0) sKey += (sKey.length() > 0 ? " " : "") + VIDEO_WORDS[i];
		return (sKey.length() > 0) ? sKey : "normal";
	}
}
