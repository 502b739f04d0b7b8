/*
 * Extends EmulatorLog with per-session capture files named from the config's code base, an
 * optional prefix and the session id. The capturing flag and prefix are stored in the
 * AdapterConfig, so these setters change that config object. getLogFile computes the base path on
 * its first call and caches it.
 */
package cail.adapter;

import cail.emulator.EmulatorLog;

import java.io.File;

public class AdapterLog extends EmulatorLog {

    private AdapterConfig m_AdapterConfig = null;
    private String        m_sSessionID    = null;
    private String        m_sFileName     = null;

    public AdapterLog(AdapterConfig config, String sSessionID) {

        super(config);

        m_sSessionID = sSessionID;
        m_AdapterConfig = config;
    }

    public void setCapturing(boolean bMode) {
        m_AdapterConfig.Capturing = bMode;
    }

    public boolean getCapturing() {
        return m_AdapterConfig.Capturing;
    }

    public void setCaptureFilePrefix(String sPrefix) {

        // The prefix is trimmed before it is stored.
        m_AdapterConfig.CaptureFilePrefix = sPrefix.trim();
    }

    public String getCaptureFilePrefix() {
        return m_AdapterConfig.CaptureFilePrefix;
    }

    protected String getTraceFile() {
        return getLogFile() + ".txt";
    }

    public void capture(String sOut, String sName) {
        if (!m_AdapterConfig.Capturing)
            return;
        
        // Each capture goes to its own file, e.g. base "…/logs/abc" and name "screen1" give
        // "…/logs/abc.screen1".
        logToFile(getLogFile() + "." + sName, sOut);
    }

    public String getLogFile() {
        if (m_sFileName == null) {
            // A code base of "/srv/tomcat/webapps/app/" cuts at "webapps", giving
            // "/srv/tomcat/logs/". Without "webapps", the last two characters are dropped and the
            // cut falls after the last separator: "/opt/app/" gives "/opt/".
            int iIndex = m_AdapterConfig.getCodeBase().indexOf("webapps");
            if (1 > iIndex)
                iIndex = m_AdapterConfig.getCodeBase().substring(0,
                    m_AdapterConfig.getCodeBase().length() - 2).
                    lastIndexOf(File.separatorChar) + 1;
            // If no usable cut point is found, the whole code base is kept.
            if (1 > iIndex)
                iIndex = m_AdapterConfig.getCodeBase().length();

            m_sFileName = m_AdapterConfig.getCodeBase().substring(0,
                    iIndex) + "logs" + File.separatorChar;
            if (m_AdapterConfig.CaptureFilePrefix != null)
                m_sFileName += m_AdapterConfig.CaptureFilePrefix;
            // The cached name ignores any prefix that is changed later.
            m_sFileName += m_sSessionID;
        }

        return m_sFileName;
    }

}
