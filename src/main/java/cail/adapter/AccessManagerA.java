package cail.adapter;

import cail.emulator.EmulatorConfig;
import cail.emulator.ProcessorA;
import cail.utility.MessageLogging;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This abstract class shall serve as foundation for derived classes to handle
 * a set of AdapterAccess objects, providing access functions.
 */
public abstract class AccessManagerA {

    private Hashtable             m_htEmulators           = new Hashtable();

    // source of the session keys
    private final SecureRandom    m_Random                = new SecureRandom();

    // span of time in milliseconds to hold unused accesses
    private long                  m_lSpan                 = 12 * 3600 * 1000L;

    /*
     * the timestamp of the last initiated expiration check
     */
    private long                  m_lLastExpirationCheck;

    /*
     * the milliseconds to trigger the next expiration check
     */
    private long                  m_lExpirationCheckSpan  = 10 * 60 * 1000L;

    protected void handleException(Throwable ex) {

        MessageLogging.exception(ex);
    }

    protected abstract AdapterAccessA createNewAccess(ProcessorA p, AdapterConfig ac,
            String sessionID);

    /**
     * Creates an entry in the hashtable of AdapterAccess, with an unique key.
     * 
     * @param appname
     *            The application name to start, specifies the config and
     *            session files.
     * @param codebase
     *            The application's starting point, the path where the ini file
     *            is located.
     * @param host
     *            The host name.
     * @param port
     *            The host port.
     * @return an unique session ID with the hashtable entry.
     */
    public String createAccess(String appname, String codebase, String host, int port)
    {
        String key = null;
        try {

            do
            {
                int i = m_Random.nextInt(Integer.MAX_VALUE);
                key = Integer.toString(i);
                if (m_htEmulators.containsKey(key))
                    synchronized (this) {
                        wait(10);
                    }

            } while (key != null && m_htEmulators.containsKey(key));

            AdapterConfig config = new AdapterConfig(key);
            config.setCodeBase(codebase);
            config.m_sInitLocation = appname + ".ini";
            config.load();

            // no license agent
            config.LicensingAgent = null;

            ProcessorA p = createProcessor(config);

            p.setApplicationName(appname);
            p.setCourtesySpan(0);
            AdapterAccessA access = createNewAccess(p, config, key);
            p.doNew();
            access.setHost(host);
            access.setPort(port);
            access.connect();

            synchronized (m_htEmulators) {
                m_htEmulators.put(key, access);
            }
        }
        catch (Exception ex) {
            handleException(ex);
            key = null;
        }
        return key;
    }

    /**
     * Removes an entry in the hashtable of AdapterAccess, also takes care of a
     * graceful disconnect.
     * 
     * @param sessionid
     *            The hash key of the AdapterAccess instance hashed in
     */
    public void removeAccess(java.lang.String sessionid) {
        try {
            synchronized (m_htEmulators) {
                AdapterAccessA access = (AdapterAccessA) m_htEmulators.get(sessionid);
                if (access != null) {
                    access.disconnect();
                }
                m_htEmulators.remove(sessionid);
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Removes the AdapterAccess object from the hashtable, adds the updated
     * instance via putAccess() at the end of the job.
     * 
     * @param sessionid
     *            The hash key to retrive the AdapterAccess instance
     * @return AdapterAccess
     */
    public AdapterAccessA getAccess(String sessionid) {

        AdapterAccessA access = null;
        try {
            removeExpired();
            synchronized (m_htEmulators) {
                access = (AdapterAccessA) m_htEmulators.get(sessionid);
                if (access != null)
                    access.updateTime();
                m_htEmulators.remove(sessionid);
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
        return access;
    }

    /**
     * Adds an (updated) AdapterAccess object to the hashtable, probably
     * previously removed via getAccess().
     * 
     * @param sessionid
     *            The hash key of the AdapterAccess instance hashed in
     */
    public void putAccess(String sessionid, AdapterAccessA access) {

        if (sessionid == null || access == null)
            return;

        try {
            synchronized (m_htEmulators) {
                m_htEmulators.put(sessionid, access);
            }
            removeExpired(); // the access changed, so clean up
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * @param sessionid
     *            The hash key of the AdapterAccess instance hashed in
     * @return true if the session is still in the hashtable
     */
    public boolean findAccess(String sessionid) {

        boolean found = false;
        if (sessionid != null) {
            try {
                removeExpired();
                synchronized (m_htEmulators) {
                    found = m_htEmulators.containsKey(sessionid);
                }
            }
            catch (Exception ex) {
                handleException(ex);
            }
        }

        return found;
    }

    /**
     * sets the span of time in milliseconds to hold unused accesses alive
     * 
     * @param span
     *            span of time in milliseconds
     */
    public void setTimeSpan(long span) {

        if (span > 0) {
            m_lSpan = span;
            if (m_lExpirationCheckSpan * 10 > m_lSpan)
                m_lExpirationCheckSpan = m_lSpan / 10;
        }
    }

    public long getTimeSpan() {

        return m_lSpan;
    }

    /**
     * searches the hastable for all expired accesses and drops them
     */
    private void removeExpired() {

        try {
            long now = System.currentTimeMillis();
            if (now - m_lLastExpirationCheck > m_lExpirationCheckSpan) {
                String id = null;
                AdapterAccessA access = null;
                for (Enumeration e = m_htEmulators.keys(); e.hasMoreElements();)
                    try {
                        id = (String) e.nextElement();
                        access = (AdapterAccessA) m_htEmulators.get(id);
                        if (access.isExpired(m_lSpan)) {
                            if (access.webservice == null || !access.isConnected())
                                removeAccess(id);
                            else
                                access.keepAlive();
                        }
                        else {
                            if (!access.isConnected()
                                    && !access.getProcessor().isInConnecting()) {
                                removeAccess(id);
                            }
                        }
                    }
                    catch (Exception ex) {

                    }

                m_lLastExpirationCheck = now;
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * shortcut to access the config via a session ID
     * 
     * @param sessionid
     *            The hash key of the AdapterAccess instance hashed in
     * @return AdapterConfig
     */
    public AdapterConfig getConfig(String sessionid) {

        AdapterAccessA access = null;
        AdapterConfig config = null;
        try {

            access = this.getAccess(sessionid);
            return access.getConfig();

        }
        catch (Exception ex) {
        }
        finally {

            this.putAccess(sessionid, access);
        }
        return config;
    }

    /**
     * creates an instance of ProcessorA funtion that must be implemented by
     * derived classes
     * 
     * @param config
     *            A reference to a created EmulatorConfig object
     * @return A reference to the new ProcessorA object
     */
    protected abstract ProcessorA createProcessor(EmulatorConfig config);

    public String acquireAccess(String webservice) {
        String sessionid = null;
        AdapterAccessA access = null;
        try {
            removeExpired();
            synchronized (m_htEmulators) {
                String id = null;
                AdapterAccessA compare = null;
                for (Enumeration e = m_htEmulators.keys(); e.hasMoreElements();)
                    try {
                        id = (String) e.nextElement();
                        compare = (AdapterAccessA) m_htEmulators.get(id);
                        if (access == null && compare.inUse == false
                                && compare.webservice.equalsIgnoreCase(webservice)) {
                            access = compare;
                            sessionid = id;
                        }
                    }
                    catch (Exception ex) {
                    }
                if (access != null) {
                    access.updateTime();
                    access.inUse = true;
                }
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
        return sessionid;
    }

    public void releaseAccess(String sessionid) {
        AdapterAccessA access = null;
        try {
            removeExpired();
            synchronized (m_htEmulators) {
                access = (AdapterAccessA) m_htEmulators.get(sessionid);
                if (access != null) {
                    access.updateTime();
                    access.inUse = false;
                }
            }
        }
        catch (Exception ex) {
            handleException(ex);
        }
    }

    public String[][] listAccess() {
        AdapterAccessA access = null;
        String sessionid = null;
        Vector sessions = new Vector();
        String[] data = null;
        String[][] result = null;
        for (Enumeration e = m_htEmulators.keys(); e.hasMoreElements();)
            try {
                sessionid = (String) e.nextElement();
                access = (AdapterAccessA) m_htEmulators.get(sessionid);
                data = new String[2];
                data[0] = sessionid;
                data[1] = access.webservice;
                if (access.webservice != null)
                    sessions.add(data);
            }
            catch (Exception ex) {
            }
        result = new String[sessions.size()][];
        for (int i = 0; i < sessions.size(); i++)
            result[i] = (String[]) sessions.get(i);
        return result;
    }
}
