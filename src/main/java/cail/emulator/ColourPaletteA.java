package cail.emulator;

import java.awt.Color;

/**
 * Attribute colour table. Each row of m_arrAttr is {key, background "r,g,b", foreground "r,g,b"},
 * and key lookups ignore case.
 */
public abstract class ColourPaletteA {
	public String[][] m_arrAttr = null;

	// constant strings for color types (values)
	public final static String CTT_BLACK= "0,0,0";
	public final static String CTT_BLUE = "0,0,255";
	public final static String CTT_CYAN = "0,255,255";
	public final static String CTT_DARK_BLUE = "0,0,128";
	public final static String CTT_DARK_CYAN = "0,128,128";
	public final static String CTT_DARK_GRAY = "128,128,128";
	public final static String CTT_DARK_GREEN = "0,128,0";
	public final static String CTT_DARK_MAGENTA = "128,0,128";
	public final static String CTT_DARK_RED = "128,0,0";
	public final static String CTT_DARK_YELLOW = "128,128,0";
	public final static String CTT_GRAY = "196,196,196";
	public final static String CTT_GREEN = "0,255,0";
	public final static String CTT_MAGENTA = "255,0,255";
	public final static String CTT_RED = "255,0,0";
	public final static String CTT_WHITE = "255,255,255";
	public final static String CTT_YELLOW = "255,255,0";

	/**
	 * initialize() is called from this constructor, so a subclass override runs before that
	 * subclass's own field initialisers.
	 */
	public ColourPaletteA() {
		initialize();
	}

	/**
	 * shifts each colour component by nBase (up for bright, down for dark components),
	 * then moves green up and blue down by a small fixed amount
	 */
	public static Color changeColor(Color clr, int nBase) {
		Color clrRet = null;
		int r1, g1, b1;
		int nblueShift = 5;

		if (clr == null) return clrRet;

		// For a negative nBase the remainder stays negative, which reverses the direction of the
		// shift.
		nBase = nBase%256;

		// get RED
		if (clr.getRed() > 128) r1 = (clr.getRed() + nBase)%256;
		else r1 = (256 + (clr.getRed() - nBase))%256;

		// get GREEN
		if (clr.getGreen() > 128) g1 = (clr.getGreen() + nBase)%256;
		else g1 = (256 + (clr.getGreen() - nBase))%256;

		// Green is raised by 5 after the base shift; 253 wraps to 2.
		g1 = (g1 + nblueShift)%256;

		// get BLUE
		if (clr.getBlue() > 128) b1 = (clr.getBlue() + nBase)%256;
		else b1 = (256 + (clr.getBlue() - nBase))%256;

		// Blue is lowered by 5 and wraps below zero: 3 becomes 254, and exactly 5 becomes 0.
		b1 = (b1 > nblueShift?b1 - nblueShift:256 + (b1 - nblueShift))%256;

		// set it to color
		clrRet = new Color(r1, g1, b1);

		return clrRet;
	}
	private String colorToString(Color clSource) {
		String strColor = null;

		try {
			strColor = Integer.toString(clSource.getRed());
			strColor = strColor + ",";
			strColor = strColor + Integer.toString(clSource.getGreen());
			strColor = strColor + ",";
			strColor = strColor + Integer.toString(clSource.getBlue());
		}
		catch (Exception e) {
			strColor = null;
		}

		return strColor;
	}
	public void copyColors(ColourPaletteA cpSrc) {
		// create a new palette
		try {
			// Every row is copied as three strings. If the source is missing or any row is
			// malformed, the palette is rebuilt by initialize() rather than left half-copied.
			m_arrAttr = new String[cpSrc.m_arrAttr.length][3];

			for (int i=0; i<m_arrAttr.length; i++) {
				m_arrAttr[i][0] = new String(cpSrc.m_arrAttr[i][0]);
				m_arrAttr[i][1] = new String(cpSrc.m_arrAttr[i][1]);
				m_arrAttr[i][2] = new String(cpSrc.m_arrAttr[i][2]);
			}
		}
		catch (Exception e) {
			initialize();
		}
	}
	protected abstract String decodeVideoAttr(byte nVidAtt);
	/**
	 * Returns null when the attribute does not decode or no row matches.
	 */
	public Color getBkgndColor(byte nAttr) {
		// decide what color represents bkgnd
		// and return it
		Color clr = null;

		try {
			clr = getBkgndColor(decodeVideoAttr(nAttr));
		}
		catch (Exception e) {
		}

		return clr;
	}
	public Color getBkgndColor(String sKey) {
		// look up into 2-d array "m_arrAttr" and get first value after key
		// (value are defined as 3-uint string, separated by ",";
		// value order is "RGB")
		Color clr = null;

		if (m_arrAttr == null) return clr;

		if (sKey == null) return clr;

		try {
			for (int i=0; i<m_arrAttr.length; i++) {
				if (sKey.equalsIgnoreCase(m_arrAttr[i][0])) {
					clr = stringToColor(m_arrAttr[i][1]);
					return clr;
				}
			}
		}
		catch (Exception e) {
		}

		return clr;
	}
	public Color getFrgndColor(byte nAttr) {
		// decide what color represents frgnd
		// and return it
		Color clr = null;

		try {
			clr = getFrgndColor(decodeVideoAttr(nAttr));
		}
		catch (Exception e) {
		}

		return clr;
	}
	public Color getFrgndColor(String sKey) {
		// look up into 2-d array "m_arrAttr" and get second value after key
		// (value are defined as 3-uint string, separated by ",";
		// value order is "RGB")
		Color clr = null;

		if (m_arrAttr == null) return clr;

		if (sKey == null) return clr;

		try {
			for (int i=0; i<m_arrAttr.length; i++) {
				if (sKey.equalsIgnoreCase(m_arrAttr[i][0])) {
					clr = stringToColor(m_arrAttr[i][2]);
					return clr;
				}
			}
		}
		catch (Exception e) {
		}

		return clr;
	}
	public void initialize() {
	}
	public boolean setBkgndColor(String sKey, Color clr) {
		boolean bRet = false;

		if (m_arrAttr == null) return bRet;

		if (sKey == null) return bRet;

		if (clr == null) return bRet;

		try {
			for (int i=0; i<m_arrAttr.length; i++) {
				if (sKey.equalsIgnoreCase(m_arrAttr[i][0])) {
					m_arrAttr[i][1] = colorToString(clr);

					// If this is an "invisible" bkgnd key,
					// then set the frgnd key to the same value.
					// This will make bkgnd & frgnd colors match.
					if (sKey.indexOf("invisible") >= 0) {
						m_arrAttr[i][2] = colorToString(clr);
					}

					bRet = true;
					return bRet;
				}
			}
		}
		catch (Exception e) {
		}

		return bRet;
	}
	public boolean setBkgndColor(String sKey, String sColorType) {
		// look up into 2-d array "m_arrAttr" and set first value after key
		// (value are defined as 3-uint string, separated by ",";
		// value order is "RGB")
		boolean bRet = false;

		if (m_arrAttr == null) return bRet;

		if (sKey == null) return bRet;

		if (sColorType == null) return bRet;

		try {
			for (int i=0; i<m_arrAttr.length; i++) {
				if (sKey.equalsIgnoreCase(m_arrAttr[i][0])) {
					// The value is parsed and re-formatted. A malformed string makes colorToString
					// fail on null and return null, so the row is set to null and the method still
					// returns true.
					m_arrAttr[i][1] = colorToString(stringToColor(sColorType));

					// If this is an "invisible" bkgnd key,
					// then set the frgnd key to the same value.
					// This will make bkgnd & frgnd colors match.
					if (sKey.indexOf("invisible") >= 0) {
						m_arrAttr[i][2] = colorToString(stringToColor(sColorType));
					}

					bRet = true;
					return bRet;
				}
			}
		}
		catch (Exception e) {
		}

		return bRet;
	}
	public boolean setFrgndColor(String sKey, Color clr) {
		boolean bRet = false;

		if (m_arrAttr == null) return bRet;

		if (sKey == null) return bRet;

		if (clr == null) return bRet;

		try {
			for (int i=0; i<m_arrAttr.length; i++) {
				if (sKey.equalsIgnoreCase(m_arrAttr[i][0])) {
					m_arrAttr[i][2] = colorToString(clr);
					bRet = true;
					return bRet;
				}
			}
		}
		catch (Exception e) {
		}

		return bRet;
	}
	public boolean setFrgndColor(String sKey, String sColorType) {
		// look up into 2-d array "m_arrAttr" and set second value after key
		// (value are defined as 3-uint string, separated by ",";
		// value order is "RGB")
		boolean bRet = false;

		if (m_arrAttr == null) return bRet;

		if (sKey == null) return bRet;

		if (sColorType == null) return bRet;

		try {
			for (int i=0; i<m_arrAttr.length; i++) {
				if (sKey.equalsIgnoreCase(m_arrAttr[i][0])) {
					m_arrAttr[i][2] = colorToString(stringToColor(sColorType));
					bRet = true;
					return bRet;
				}
			}
		}
		catch (Exception e) {
		}

		return bRet;
	}
	/**
	 * Parses "r,g,b", for example "0,128,128". A wrong format, or a component outside 0–255 that
	 * Color rejects, gives null.
	 */
	public static Color stringToColor(String sValue) {
		Color clr = null;
		int nBase, nEnd;
		int r, g, b;

		try {
			// convert to RGB color
			// get RED
			nBase = 0;
			nEnd = sValue.indexOf(',', nBase);
			r = Integer.parseInt(sValue.substring(nBase, nEnd));

			nBase = nEnd + 1;
			nEnd = sValue.indexOf(',', nBase);
			g = Integer.parseInt(sValue.substring(nBase, nEnd));

			nBase = nEnd + 1;

			b = Integer.parseInt(sValue.substring(nBase));

			// assemble RGB color
			clr = new Color(r, g, b);
		}
		catch (Exception e) {
			clr = null;
		}

		return clr;
	}
}
