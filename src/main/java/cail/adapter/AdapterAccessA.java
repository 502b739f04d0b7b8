package cail.adapter;

import cail.emulator.EmulCharA;
import cail.emulator.KeyInput;
import cail.emulator.ProcessorA;
import cail.emulator.ProcessorListener;

import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.io.FileInputStream;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

/**
 * class to hold all info about a cail host access
 */
public abstract class AdapterAccessA implements ProcessorListener {

    private ProcessorA   m_proc               = null;
    private AdapterLog   Log                  = null;

    public boolean       m_bNotifiedScreen    = false;
    private long         m_lTime              = 0;
    private AdapterConfig m_config = null;
    public boolean inUse = false;
    public String webservice = null;
    public String callbackservice = null;
    
    
    
    public AdapterAccessA(ProcessorA p, AdapterConfig config, String sessionID) {

        updateTime();
        Log = new AdapterLog(config, sessionID);

        m_proc = p;
        m_config = config;

        // Start to process the events
        p.addProcessorListener(this);
    }

    public boolean isExpired(long span) {

        return System.currentTimeMillis() - m_lTime > span;
    }

    public void updateTime() {

        m_lTime = System.currentTimeMillis();
    }

    public void connect() {
        try {
            this.getProcessor().onConnect();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void cursorChanged(Point p) {

        notifyCursorChanged(p);
    }

    protected void notifyCursorChanged(Point p) {

    }

    public void disconnect() {
        try {
            this.getProcessor().close();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void doClose() {
        try {
            this.getProcessor().close();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void doKey(String sKey) {
        try {
            if (sKey != null) {
                KeyInput ki = new KeyInput();
                ki.setID(KeyInput.ID_KEYSTRING);
                ki.setKeyString(sKey);
                this.getProcessor().processKeyInput(ki);
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public String getClipBoardString() {

        String sOut = null;
        try {
            sOut = this.getProcessor().getClipBoardString();
        }
        catch (Exception ex) {
            handleException(ex);
        }
        if (sOut == null)
            sOut = "";
        return sOut;
    }

    public Point getCursorPosScreen() {

        Point p = null;
        try {
            if (this.getProcessor() != null) {
                p = this.getProcessor().bufferToScreen(this.getProcessor().getCursorPos());
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
        return p;
    }

    public String getHost() {

        String sOut = null;
        try {
            sOut = this.getProcessor().getConfig().Address;
        }
        catch (Exception ex) {
            handleException(ex);
        }
        return sOut;
    }

    public String getLinesAsString(int iStartLine, int iNumberOfLines) {
        StringBuffer sb = null;
        try {

            EmulCharA[][] line = this.getProcessor().getEmulCharScreen().getLines(iStartLine,iNumberOfLines);
            if (line != null) {
                sb = new StringBuffer();
                StringBuffer lineBuf = new StringBuffer();
                for (int l = 0; l < line.length; l++) {
                    lineBuf.setLength(0);
                    for (int i = 0; i < line[l].length; i++) {
                        char c = line[l][i].charValue;
                        if (c != 0) {
                            lineBuf.append(c);
                        }
                        else {
                            lineBuf.append(' ');
                        }
                    }
                    // remove trailing whitespaces from line
                    for (int j = lineBuf.length() - 1; j >= 0; j--) {
                        char c = lineBuf.charAt(j);
                        if (c == ' ' || c == '\u0000') {
                            lineBuf.setLength(j);
                        }
                        else {
                            break;
                        }
                    }
                    lineBuf.append("\r\n");
                    sb.append(lineBuf.toString());
                }
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }

        return sb == null ? null : sb.toString();
    }

    public int getPort() {

        int port = 0;
        try {
            port = this.getProcessor().getConfig().Port;
        }
        catch (Exception ex) {
            handleException(ex);
        }
        return port;
    }

    public EmulCharA[][] getScreen() {
        EmulCharA[][] result = null;
        try {
            result = (this.getProcessor().getEmulCharScreen().getLines(this.getProcessor().m_iStartLine,this.getProcessor()
                    .getConfig().MaxRows));
        }
        catch (Exception e) {
            handleException(e);
        }

        return result;
    }

    public EmulCharA[][] getCompleteScreen() {
        EmulCharA[][] result = null;
        try {
            result = this.getProcessor().getEmulCharScreen().getLines(0);
        }
        catch (Exception e) {
            handleException(e);
        }

        return result;
    }

    public String getScreenAsString() {
        String ret = null;
        try {

            ret = this.getLinesAsString(this.getProcessor().m_iStartLine,this.getProcessor()
                    .getConfig().MaxRows);

        }
        catch (Exception e) {
            handleException(e);
        }
        if (ret == null)
            ret = "";
        return ret;
    }

    public String getScreenLine(short sLine) {

        String sOut = null;
        try {
            if (sLine < this.getProcessor().getConfig().MaxRows) {
                sOut = this.getLinesAsString(this.getProcessor().m_iStartLine + sLine,1);
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
        if (sOut == null)
            sOut = "";
        return sOut;
    }

    protected void handleException(Throwable ex) {

        this.getProcessor().handleException(ex);
    }

    /**
     * Delivers the current connection state.
     * @return <i>true</i> when a connection with the host is established.
     */
    public boolean isConnected()
    {
        boolean conn = false;
        try {
            if (this.getProcessor() != null)
                conn = this.getProcessor().isConnected();
        }
        catch (Exception ex) {
            handleException(ex);
        }
        
        return conn;
    }

    /**
     * callback method to listen when a disconnection has occured
     */
    public void justDisconnected() {
        notifyDisconnected();
    }

    /**
     * callback method to notify when a disconnection has occured
     */
    protected void notifyDisconnected() {
        
    }
    
    public void paste() {
        try {
            this.getProcessor().pasteString();
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void screenReady() {
        try {
            synchronized (this) {
                m_bNotifiedScreen = true;
                this.notifyAll();
            }
        }
        catch (Exception ex) {

        }

    }

    public void setClipBoardString(String sIn) {
        try {
            StringSelection ss = new StringSelection(sIn);
            this.getProcessor().getClipboard().setContents(ss,null);
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void setHost(String sHost) {
        try {
            this.getProcessor().getConfig().Address = sHost;
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void setPort(int iPort) {
        try {
            this.getProcessor().getConfig().Port = iPort;
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void setSSL(boolean bSSL) {

        try {
            this.getProcessor().getConfig().SSLEnabled = bSSL;
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void typeString(String sString) {
        try {
            this.getProcessor().typeString(sString);
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void waits(long wait, String sText) {
        try {
            this.getProcessor().m_lMillSecStartToWait = System.currentTimeMillis();
            this.getProcessor().m_lMillSecToWait = wait;
            this.getProcessor().m_sTextToWait = sText;
            this.getProcessor().m_bWaitShowChar = false;
            this.getProcessor().m_bWaitShowWord = true;
            this.getProcessor().m_bWaitingForText = true;
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public void capture(String sOut, String sName) {
        Log.capture(sOut,sName);
    }

    public void setCapturing(boolean bMode) {
        Log.setCapturing(bMode);
    }
    
    public ProcessorA getProcessor() {
        return m_proc;
    }
    
    public AdapterConfig getConfig() {
        return m_config;
    }
    
    
    public void keepAlive() {
           
        FileInputStream requestFile = null;
        try {
            URL endpoint = new URL(callbackservice);
            QName servicename = new QName("urn:GoogleSearch", "GoogleSearchService");
            QName portname = new QName("urn:GoogleSearch", "GoogleSearchPort");
            Service service = Service.create(endpoint,servicename);
            Dispatch dispatch = service.createDispatch(portname,SOAPMessage.class,
                    Service.Mode.MESSAGE);
            MessageFactory messageFactory = MessageFactory.newInstance();
            requestFile = new FileInputStream("KeepAlive");
            SOAPMessage request = messageFactory.createMessage(null, requestFile);
            SOAPMessage reply = (SOAPMessage) dispatch.invoke(request);
            reply.writeTo(java.lang.System.out);
        }

        catch (Exception e) {
            handleException(e);
        }
        finally {
            try {
                if (requestFile != null)
                    requestFile.close();
            }
            catch (Exception e) {
            }
        }
    }

}
