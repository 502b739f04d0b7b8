package cail.adapter;

import cail.emulator.EmulatorConfig;
import cail.emulator.EmulatorLog;

/**
 * An extension to the EmulatorConfig class, providing configuration settings
 * for cail adapters.
 * 
 * @see cail.emulator.EmulatorConfig
 */
public class AdapterConfig extends EmulatorConfig {

    /**
     * Capturing and CaptureFilePrefix configure behaviour and appearance of
     * capture files, SmartDelay and SmartRepeat the waiting for screens
     */
    public boolean Capturing           = true;
    public String  CaptureFilePrefix   = null;
    public int     SmartDelay          = 5000;
    public int     SmartRepeat         = 0;

    /**
     * the xsl transform attributes are used to configure the use of an xsl
     * transformation
     */
    public boolean Transform           = true;
    public String  TransformationFile  = "screen.xsl";
    public String  TransformerFactory  = "org.apache.xalan.processor.TransformerFactoryImpl";

    private String m_sSessionID = null;

    private AdapterLog m_AdapterLog = null;

    public AdapterConfig(String sSessionID) {

        super();
        m_sSessionID = sSessionID;
    }

    /**
     * Override this event method to load additional config values
     */
    public void afterLoad() {

        super.afterLoad();

        try {
            String sCapturing = getField("Servlet","Capturing");
            String sCaptureFilePrefix = null;
            int iDelay = -1;
            int iRepeat = -1;
            if (sCapturing != null)
                this.Capturing = sCapturing.toLowerCase().equals("yes");
            sCaptureFilePrefix = getField("Servlet","CaptureFilePrefix");
            if (sCaptureFilePrefix != null)
                this.CaptureFilePrefix = sCaptureFilePrefix;
            iDelay = getFieldAsInt("Servlet","SmartDelay");
            if (iDelay != -1)
                this.SmartDelay = iDelay;
            iRepeat = getFieldAsInt("Servlet","SmartRepeat");
            if (iRepeat != -1)
                this.SmartRepeat = iRepeat;

            // Load the XSL parameter
            String sTransform = getField("XMLAdapter","Transform");
            String sXslFile = null;
            String sXslFactory = null;

            if (sTransform != null)
                this.Transform = sTransform.toLowerCase().equals("yes");

            sXslFile = getField("XMLAdapter","TransformationFile");
            if (sXslFile != null)
                this.TransformationFile = sXslFile;

            sXslFactory = getField("XMLAdapter","TransformerFactory");
            if (sXslFactory != null)
                this.TransformerFactory = sXslFactory;
        }
        catch (Exception ex) {
            handleException(ex);
        }

    }

    /**
     * Override this event method to store additional config values
     */
    public void beforeSave() {

        super.beforeSave();

        try {
            // Remove the servlet fields
            removeSection("Servlet");

            // Add the fields
            if (Capturing)
                setField("Servlet","Capturing","Yes");
            else
                setField("Servlet","Capturing","No");
            setField("Servlet","CaptureFilePrefix",CaptureFilePrefix);
            setField("Servlet","SmartDelay",Integer.toString(SmartDelay));
            setField("Servlet","SmartRepeat",Integer.toString(SmartRepeat));

            // Remove the XSL sections
            removeSection("XMLAdapter");

            if (Transform)
                setField("XMLAdapter","Transform","Yes");
            else
                setField("XMLAdapter","Transform","No");
            setField("XMLAdapter","TransformationFile",TransformationFile);
            setField("XMLAdapter","TransformerFactory",TransformerFactory);
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    protected void handleException(Throwable ex) {

        this.Log.exception(ex);
    }

    /**
     * shortcut to get the specific log file with reference to this config
     * settings, creates it on demand.
     * 
     * @return A reference to the AdapterLog.
     */
    public EmulatorLog getLog() {

        if (m_AdapterLog == null) {

            m_AdapterLog = new AdapterLog(this, m_sSessionID);
            super.m_Log = m_AdapterLog;
        }

        return m_AdapterLog;
    }

}
