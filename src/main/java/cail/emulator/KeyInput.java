package cail.emulator;

import java.awt.event.InputEvent;

/**
 * One key for the processor. ID_KEYSTRING (1999) means the key is named by its key string, such
 * as "Ctrl+Shift+F3"; otherwise the key code and char name it.
 */
public class KeyInput {
	public static final int ID_KEYSTRING = 1999;

	public boolean Shift = false;
	public boolean Ctrl = false;
	public boolean Alt = false;

	private int m_nID = 0;
	private int m_nKeyCode = 0;
	private char m_cKeyChar = 0;
	private String m_sKeyString = null;

	public KeyInput() {
	}
	public KeyInput(int nID, int nModifiers, int nKeyCode, char cKeyChar) {
		m_nID = nID;
		Shift = (nModifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
		Ctrl = (nModifiers & InputEvent.CTRL_DOWN_MASK) != 0;
		Alt = (nModifiers & InputEvent.ALT_DOWN_MASK) != 0;
		m_nKeyCode = nKeyCode;
		m_cKeyChar = cKeyChar;
	}
	public int getID() {
		return m_nID;
	}
	public void setID(int nID) {
		m_nID = nID;
	}
	public int getKeyCode() {
		return m_nKeyCode;
	}
	public void setKeyCode(int nKeyCode) {
		m_nKeyCode = nKeyCode;
	}
	public char getKeyChar() {
		return m_cKeyChar;
	}
	public void setKeyChar(char cKeyChar) {
		m_cKeyChar = cKeyChar;
	}
	public String getKeyString() {
		return m_sKeyString;
	}
	/**
	 * Leading Shift+, Ctrl+ and Alt+ set the flags; the rest is the key's name.
	 */
	public void setKeyString(String sKeyString) {
		String[] asParts = sKeyString.split("\\+");
		for (int i = 0; i < asParts.length - 1; i++) {
			if (asParts[i].equalsIgnoreCase("Shift")) Shift = true;
			else if (asParts[i].equalsIgnoreCase("Ctrl")) Ctrl = true;
			else if (asParts[i].equalsIgnoreCase("Alt")) Alt = true;
		}
		m_sKeyString = asParts[asParts.length - 1];
	}
}
