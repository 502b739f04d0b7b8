/*
 * Holds connection and screen settings as public fields with defaults, read from and written to
 * the "Emulator" section of an ini file through IniFile's getField and setField. load() reads the
 * file at code base plus init location, then afterLoad() copies each key found over its field, and
 * beforeSave() writes every field back. Yes/no keys are read case-blind and written as "Yes" or
 * "No". The palette and log are made on first request.
 */
package cail.emulator;

import cail.emulator.tandem6530.ColourPalette6530;
import cail.utility.IniFile;

import java.io.File;

/**
 * Emulator settings, read from the [Emulator] section of an ini file.
 */
public class EmulatorConfig extends IniFile {
	public String Address = null;
	public int Port = 23;
	public int MaxRows = 24;
	public int MaxColumns = 80;
	public int MaxPages = 1;
	public boolean SSLEnabled = false;
	public boolean RawDataDevice = false;
	public boolean Debug = false;
	public String LicensingAgent = null;
	public String m_sInitLocation = null;

	/**
	 * Log, made in the constructor, serves handleException; getLog() hands out m_Log, which is
	 * made separately on its first call.
	 */
	protected EmulatorLog Log = null;
	protected EmulatorLog m_Log = null;

	private String m_sCodeBase = null;
	private ColourPaletteA m_Colours = null;

	public EmulatorConfig() {
		Log = new EmulatorLog(this);
	}
	/**
	 * Reads code base + init location, then afterLoad(); a missing file keeps the defaults.
	 */
	public void load() {
		// Without both parts no file is read, yet afterLoad() still runs over whatever IniFile
		// holds.
		if (m_sCodeBase != null && m_sInitLocation != null)
			loadFile(m_sCodeBase + m_sInitLocation);
		afterLoad();
	}
	/**
	 * Override this event method to load additional config values
	 */
	public void afterLoad() {
		try {
			if (getField("Emulator", "Address") != null)
				Address = getField("Emulator", "Address");
			// An int key read as -1 keeps the default, so -1 itself cannot be set this way.
			if (getFieldAsInt("Emulator", "Port") != -1)
				Port = getFieldAsInt("Emulator", "Port");
			if (getFieldAsInt("Emulator", "MaxRows") != -1)
				MaxRows = getFieldAsInt("Emulator", "MaxRows");
			if (getFieldAsInt("Emulator", "MaxColumns") != -1)
				MaxColumns = getFieldAsInt("Emulator", "MaxColumns");
			if (getFieldAsInt("Emulator", "MaxPages") != -1)
				MaxPages = getFieldAsInt("Emulator", "MaxPages");
			SSLEnabled = isYes("SSLEnabled", SSLEnabled);
			RawDataDevice = isYes("RawDataDevice", RawDataDevice);
			Debug = isYes("Debug", Debug);
		}
		catch (Exception e) {
			// A throw here skips the assignments after it, so those fields keep their defaults.
			handleException(e);
		}
	}
	private boolean isYes(String sKey, boolean bDefault) {
		String sValue = getField("Emulator", sKey);
		// Any value other than yes, such as "true" or "1", reads as false; a missing key keeps the
		// default.
		return (sValue == null) ? bDefault : sValue.equalsIgnoreCase("yes");
	}
	/**
	 * Override this event method to store additional config values
	 */
	public void beforeSave() {
		setField("Emulator", "Address", Address);
		setField("Emulator", "Port", Integer.toString(Port));
		setField("Emulator", "MaxRows", Integer.toString(MaxRows));
		setField("Emulator", "MaxColumns", Integer.toString(MaxColumns));
		setField("Emulator", "MaxPages", Integer.toString(MaxPages));
		setField("Emulator", "SSLEnabled", SSLEnabled ? "Yes" : "No");
		setField("Emulator", "RawDataDevice", RawDataDevice ? "Yes" : "No");
		setField("Emulator", "Debug", Debug ? "Yes" : "No");
	}
	/**
	 * A code base that is set always ends with a separator.
	 */
	public void setCodeBase(String sCodeBase) {
		// Example: "conf" becomes "conf" plus the platform separator, "conf/" stays; null is
		// stored unchanged.
		if (sCodeBase != null && !sCodeBase.endsWith("/") && !sCodeBase.endsWith(File.separator))
			sCodeBase += File.separator;
		m_sCodeBase = sCodeBase;
	}
	public String getCodeBase() {
		return m_sCodeBase;
	}
	public ColourPaletteA getColours() {
		if (m_Colours == null) m_Colours = new ColourPalette6530();
		return m_Colours;
	}
	public EmulatorLog getLog() {
		if (m_Log == null) m_Log = new EmulatorLog(this);
		return m_Log;
	}
	protected void handleException(Throwable e) {
		Log.exception(e);
	}
}
