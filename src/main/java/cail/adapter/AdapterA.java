/*
 * Exposes session-keyed host operations (connect, send keys, type text, capture, remove, wait for
 * a screen) on top of an access manager that each subclass supplies. Most per-session methods
 * first reject a null or empty session id, then borrow the access with getAccess, act on it, and
 * give it back with putAccess in a finally block if an access was obtained. Most methods catch
 * exceptions and pass them to the config's handleException instead of throwing. The constructor
 * loads the config before any other method reads it.
 */
package cail.adapter;

public abstract class AdapterA {

    private String  sLicFile = "cail.lic";
    protected String    sApp     = null;

    private AdapterConfig m_config = null;

    public AdapterA(String app, String codeBase) {

        sApp = app;

        // Load the config properties
        m_config = new AdapterConfig(sApp);
        m_config.setCodeBase(codeBase);
        // The init file name comes from the application name, e.g. app "term" gives "term.ini",
        // and it is assigned before load() is called.
        m_config.m_sInitLocation = sApp + ".ini";
        m_config.load();
    }

    /**
     * Creates a new session connected to the given host.
     * 
     * @param strHost -
     *            The host name
     * 
     * @param iPort -
     *            The host port
     * 
     * @return String The new Session Id, null if an exception occurred
     */
    public String createConnection(String strHost, int iPort)
    {
        String sOut = null;
        try {
            // sOut stays null when createAccess throws, so callers see null instead of an
            // exception.
            sOut = this.getAccessManager().createAccess(sApp,m_config.getCodeBase(), strHost, iPort);
        }
        catch (Exception e) {
            handleException(e);
        }

        return sOut;
    }

    protected void handleException(Throwable e) {

        m_config.handleException(e);
    }

    public void doKey(String sessionID, String sKey) {
        AdapterAccessA access = null;
        // Invalid ids return before the access manager is touched, so nothing is borrowed or
        // returned.
        if ((sessionID == null) || (sessionID.length() <= 0)) {

            return;
        }

        if ((sKey == null) || (sKey.length() <= 0)) {
            return;
        }

        try {
            access = this.getAccessManager().getAccess(sessionID);
            access.doKey(sKey);
        }
        catch (Exception e) {
            handleException(e);
        }
        finally {

            // The access is returned even when access.doKey throws; if getAccess itself throws,
            // access is still null and nothing is put back.
            if (access != null)
                this.getAccessManager().putAccess(sessionID,access);
        }
    }

    public String createErrorMessage(String sessionID) {
        String sOut = null;
        try {
            // The same fixed text is returned for every session id.
            sOut = "There has been an error.";
        }
        catch (Exception e) {
            handleException(e);
        }
        return sOut;
    }

    public void removeSession(String sessionID) {
        if ((sessionID == null) || (sessionID.length() <= 0)) {
            return;
        }

        try {
            this.getAccessManager().removeAccess(sessionID);
        }
        catch (Exception e) {
            handleException(e);
        }
    }

    public boolean sessionExists(String sessionID) {
        // No try block here, so exceptions from findAccess reach the caller.
        return this.getAccessManager().findAccess(sessionID);
    }

    protected void doWaitScreen(AdapterAccessA access) {
        if (access==null) {

            return;
        }
        try {
            // wait() needs the access monitor; screenReady in AdapterAccessA sets
            // m_bNotifiedScreen and calls notifyAll under the same monitor.
            synchronized (access) {
                // The delay is raised to at least 100 ms (SmartDelay 50 becomes 100), and the
                // repeat count to at least 0.
                int smartdelay = access.getConfig().SmartDelay;
                if (smartdelay < 100)
                    smartdelay = 100;
                int smartrepeat = access.getConfig().SmartRepeat;
                if (smartrepeat < 0)
                    smartrepeat = 0;
                // The loop waits again while a screen notification arrived or input is still
                // buffered, the access is connected, and repeats remain. Because of
                // short-circuiting, smartrepeat is decremented only when the earlier conditions
                // hold. With SmartRepeat 2 there are at most 3 waits: 2>0, 1>0, then 0>0 fails.
                do {
                    access.m_bNotifiedScreen = false;
                    access.wait(smartdelay);
                } while (
                        (access.m_bNotifiedScreen ||
                                !access.getProcessor().isInputBufferEmpty()) &&
                                access.isConnected() &&
                                smartrepeat-- > 0
                        );
            }
        }
        catch (Exception e) {
            // Restores the interrupt flag that wait() cleared before the exception is logged.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            handleException(e);
        }
    }

    /**
     * This method handles the incoming string to be transferred to the host
     * 
     * 
     * @param sessionID
     *            The Session Identifier.
     * @param sKey
     *            the string to type
     * 
     */
    public void typeString(String sessionID, String sKey) {
        AdapterAccessA access = null;
        if ((sessionID == null) || (sessionID.length() <= 0)) {

            return;
        }

        if ((sKey == null) || (sKey.length() <= 0)) {
            return;
        }

        try {
            access = this.getAccessManager().getAccess(sessionID);
            access.typeString(sKey);
        }
        catch (Exception e) {
            handleException(e);
        }
        finally {

            if (access != null)
                this.getAccessManager().putAccess(sessionID,access);
        }
    }

    /**
     * Prints a message to the console on debug output enabled
     * 
     * @param msg
     *            the informal message
     */
    protected void systemMessage(String msg)
    {
        try {
            // Debug is read on every call, so setDebug takes effect right away.
            if (getConfig().Debug)
                System.out.println(msg);
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }
    
    public void setDebug(boolean on)
    {
        getConfig().Debug = on;
    }
    
    public void capture(String sessionID, String sOut, String sName) {

        AdapterAccessA access = null;
        if ((sessionID == null) || (sessionID.length() <= 0)) {

            return;
        }

        try {
            access = this.getAccessManager().getAccess(sessionID);
            if (access != null)
                access.capture(sOut, sName);

        }
        catch (Exception e) {
            handleException(e);
        }
        finally {

            if (access != null) {
                this.getAccessManager().putAccess(sessionID,access);
            }
        }
    }

    /**
     * Called anew by each operation; subclasses decide which manager holds the sessions.
     */
    protected abstract AccessManagerA getAccessManager();

    public void setTimeout(int milliseconds) {

        try {
            // The time span is set on the manager, not on a single session.
            this.getAccessManager().setTimeSpan(milliseconds);
        }
        catch (Exception e) {
            handleException(e);
        }
    }

    protected AdapterConfig getConfig() {

        return m_config;
    }

    public void setCapturing(String sessionID, boolean bMode) {

        AdapterAccessA access = null;
        if ((sessionID == null) || (sessionID.length() <= 0)) {

            return;
        }

        try {
            access = this.getAccessManager().getAccess(sessionID);
            if (access != null)
                access.setCapturing(bMode);

        }
        catch (Exception e) {
            handleException(e);
        }
        finally {

            if (access != null) {
                this.getAccessManager().putAccess(sessionID,access);
            }
        }

    }
}
