package cail.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Reads and writes ini files: [section] lines, key=value lines and ; comments. Sections and keys
 * keep their order and are looked up without regard to case.
 */
public class IniFile {
	// lower-case section name -> {section name, lower-case key -> {key, value}}
	private LinkedHashMap m_mapSections = new LinkedHashMap();

	public IniFile() {
	}
	public IniFile(String sPath) {
		loadFile(sPath);
	}
	/**
	 * Replaces the content by the file's; returns false when it cannot be read.
	 */
	public boolean loadFile(String sPath) {
		m_mapSections.clear();
		String sSection = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(sPath));
			String sLine;
			while ((sLine = br.readLine()) != null) {
				sLine = sLine.trim();
				int nEq = sLine.indexOf('=');
				if (sLine.startsWith("[") && sLine.endsWith("]"))
					sSection = sLine.substring(1, sLine.length() - 1).trim();
				else if (!sLine.startsWith(";") && nEq > 0)
					setField(sSection, sLine.substring(0, nEq).trim(), sLine.substring(nEq + 1).trim());
			}
			br.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	public boolean saveFile(String sPath) {
		try {
			FileWriter fw = new FileWriter(sPath, false);
			for (Iterator it = m_mapSections.values().iterator(); it.hasNext();) {
				Object[] section = (Object[])it.next();
				fw.write("[" + section[0] + "]\r\n");
				for (Iterator itKeys = ((LinkedHashMap)section[1]).values().iterator(); itKeys.hasNext();) {
					String[] field = (String[])itKeys.next();
					fw.write(field[0] + "=" + field[1] + "\r\n");
				}
				fw.write("\r\n");
			}
			fw.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	/**
	 * Returns null when the section or key is absent.
	 */
	public String getField(String sSection, String sKey) {
		Object[] section = (Object[])m_mapSections.get(lower(sSection));
		if (section == null) return null;
		String[] field = (String[])((LinkedHashMap)section[1]).get(lower(sKey));
		return (field == null) ? null : field[1];
	}
	/**
	 * Returns -1 when the key is absent or not a number.
	 */
	public int getFieldAsInt(String sSection, String sKey) {
		try {
			return Integer.parseInt(getField(sSection, sKey).trim());
		}
		catch (Exception e) {
			return -1;
		}
	}
	/**
	 * A key that is there keeps its name; a null value removes the key.
	 */
	public void setField(String sSection, String sKey, String sValue) {
		Object[] section = (Object[])m_mapSections.get(lower(sSection));
		if (section == null) {
			section = new Object[] {sSection, new LinkedHashMap()};
			m_mapSections.put(lower(sSection), section);
		}
		LinkedHashMap mapKeys = (LinkedHashMap)section[1];
		String[] field = (String[])mapKeys.get(lower(sKey));
		if (sValue == null)
			mapKeys.remove(lower(sKey));
		else if (field != null)
			field[1] = sValue;
		else
			mapKeys.put(lower(sKey), new String[] {sKey, sValue});
	}
	public void removeSection(String sSection) {
		m_mapSections.remove(lower(sSection));
	}
	private static String lower(String s) {
		return (s == null) ? "" : s.toLowerCase();
	}
}
