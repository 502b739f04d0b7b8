package cail.adapter;

import cail.emulator.EmulatorConfig;
import cail.emulator.ProcessorA;
import cail.utility.MessageLogging;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An implementation of an manager controlling the PLAs
 */
public abstract class AccessManagerA {
   private Hashtable m_htEmulators = new Hashtable();
   private long m_lSpan = 720 * 60 * 1000; // default span is 12 hours
   private long m_lLastExpirationCheck;
   private long m_lExpirationCheckSpan = 10 * 60 * 1000;
   protected void handleException(Throwable e) {
      MessageLogging.exception(e);
   }


   protected abstract AdapterAccessA createNewAccess(ProcessorA proc, AdapterConfig config,
       String sAccessID);
  
   /** 
    * sets up a new PLA and returns it's idetifier
    * @param sAppName The application (configuration) to use for the PLA
    * @param sCodeBase The base of the caller, to determine the root for the config-file
    * @param sHost optional, Initial host to connect to
    * @param iPort optional, Initial port to connect to
    * @return A string identifying the new PLA-instance
    **/
   public String createAccess(String sAppName, String sCodeBase, String sHost, int iPort) {
      String sAccess = null;
      try {
         do {
            // A random id in 0 to Integer.MAX_VALUE - 1 is drawn; if it is already a key, the
            // thread waits 10 ms and draws again until an unused id is found.
            sAccess = Integer.toString(new SecureRandom().nextInt(Integer.MAX_VALUE));

            if (m_htEmulators.containsKey(sAccess))
               synchronized (this) { wait(10); }
         } while (sAccess != null && m_htEmulators.containsKey(sAccess));

         // The config is built around the new id, so the PLA, its config and its log share one
         // identifier.
         AdapterConfig config = new AdapterConfig(sAccess);
         config.setCodeBase(sCodeBase);
         // default: ini-file is "applicationname.ini"
         config.m_sInitLocation = sAppName + ".ini";
         // Loading happens after the code base and init location are set, because both decide
         // which file is read, e.g. app "billing" reads "billing.ini".
         config.load();
         config.LicensingAgent = null;

         ProcessorA proc = createProcessor(config);
         proc.setApplicationName(sAppName);

         // A courtesy span of zero is passed to the processor for every PLA created here.
         proc.setCourtesySpan(0);

         AdapterAccessA adapterAccess = createNewAccess(proc, config, sAccess);

         // The processor is reset with doNew and host and port are set before connect, because
         // connect uses the address and port held in the processor's config.
         adapterAccess.getProcessor().doNew();
         adapterAccess.setHost(sHost);
         adapterAccess.setPort(iPort);
         adapterAccess.connect();

         // The entry is stored only after connect returns; if any earlier step throws, no entry is
         // added and null is returned.
         synchronized (m_htEmulators) {
            m_htEmulators.put(sAccess, adapterAccess);
         }
      } catch (Exception e) {
         handleException(e);
         sAccess = null;
      }
      // Null when setup failed.
      return sAccess;
   }

   /**
    * Removes a PLA from memory
    * @param sID A string identifying the PLA
    **/
   public void removeAccess(String sID) {
      try {
         synchronized (m_htEmulators) {
            AdapterAccessA access = (AdapterAccessA) m_htEmulators.get(sID);
            // The PLA is disconnected before removal, so the host connection is closed and the
            // entry is not simply dropped.
            if (access != null)
               access.disconnect();
            m_htEmulators.remove(sID);
         }
      } catch (Exception e) {
         handleException(e);
      }
   }

   /**
    * Retrieves a PLA from memory, a consecutive calling of getAccess(id) without putAccess(id,adapteraccess)
    * between the calls will return null
    * @param sID The identifier of the PLA to retrieve
    * @return An PLA or null, if no PLA with sID is known 
    */
   public AdapterAccessA getAccess(String sID) {
      AdapterAccessA access = null;
      try {
         // Expired entries are purged first, so an entry that just timed out is not handed out.
         removeExpired();
         synchronized (m_htEmulators) {
            access = (AdapterAccessA) m_htEmulators.get(sID);
            if (access != null) {
               // Refreshing the timestamp restarts the expiry span for the caller holding it.
               access.updateTime();
            }
            // The entry is taken out of the table, so while one caller holds it no other getAccess
            // for the same id can obtain it; putAccess must return it.
            m_htEmulators.remove(sID);
         }
      } catch (Exception e) {
         handleException(e);
      }
      return access;
   }

   /** 
    * stores a PLA into memory
    * @param sID the identifier which was used to retrieve the PLA
    * @param access the PLA to store
    **/
   public void putAccess(String sID, AdapterAccessA access) {
      // Null id or access is ignored, so getConfig can always call this from finally even when
      // getAccess found nothing.
      if (sID != null && access != null) {
         try {
            synchronized (m_htEmulators) {
               m_htEmulators.put(sID, access);
            }
            // The purge runs after the entry is stored, so the returned PLA is itself checked for
            // expiry.
            removeExpired();
         } catch (Exception e) {
            handleException(e);
         }
      }
   }

   /**
    * Test whether a PLA with this id is available
    * @param sID The identifier of the PLA to find
    * @return true, if a PLA with sID if available, false otherwise
    **/
   public boolean findAccess(String sID) {
      boolean b = false;
      if (sID != null) {
         try {
            removeExpired();

            synchronized (m_htEmulators) {
               b = m_htEmulators.containsKey(sID);
            }
         } catch (Exception e) {
            handleException(e);
         }
      }
      return b;
   }

   /** Set the time-span after which an unused PLA expires
    *
    * @param lSpan The  time in milliseconds
    */
   public void setTimeSpan(long lSpan) {
      if (lSpan > 0) {
         m_lSpan = lSpan;
         // The check interval is kept at no more than a tenth of the span, e.g. a 60000 ms span
         // forces checks at least every 6000 ms instead of the default 600000 ms.
         if (10*m_lExpirationCheckSpan > m_lSpan)
            m_lExpirationCheckSpan = m_lSpan / 10;
      }
   }

   /** 
    * Get the time-span after which an unused PLA expires
    *
    * @return the time in milliseconds
    */
   public long getTimeSpan() {
      return m_lSpan;
   }

   /**
    * Throttled by m_lExpirationCheckSpan, so most calls return at once; the first call always
    * checks, since the last-check time starts at 0.
    */
   private void removeExpired() {
      try {
         long lNow = System.currentTimeMillis();

         if (lNow - m_lLastExpirationCheck > m_lExpirationCheckSpan) {
            Enumeration en = m_htEmulators.keys();
            while (en.hasMoreElements()) {
               try {
                  String sID = (String) en.nextElement();
                  AdapterAccessA a = (AdapterAccessA) m_htEmulators.get(sID);
                  // An expired PLA bound to a webservice that is still connected gets a keep-alive
                  // call and stays; any other expired PLA is disconnected and removed.
                  if (a.isExpired(m_lSpan)) {
                     if (a.webservice != null && a.isConnected())
                        a.keepAlive();
                     else
                     removeAccess(sID);
                  } else {
                     // A PLA that has not expired is still removed when it is disconnected and not
                     // in the middle of connecting.
                     if (!a.isConnected() && !a.getProcessor().isInConnecting())
                        removeAccess(sID);
                  }
               } catch (Exception e) {
                  // ignore exceptions
                }
            }
            // The check time is updated only after a full pass over the table.
            m_lLastExpirationCheck = lNow;
         }
      } catch (Exception e) {
         handleException(e);
      }
   }

   /**
    * Retrieves the configuration of the PLA idetified by sID
    * @param sID the indentifier of the PLA
    * @return An AdapterConfig desribing the PLA or null if sID is invalid
    */
   public AdapterConfig getConfig(String sID) {
      AdapterAccessA access = null;
      AdapterConfig config = null;

      try {
         // getAccess takes the entry out of the table, so the finally block must put it back, or
         // the PLA would be lost after reading its config.
         access = getAccess(sID);
         config = access.getConfig();
      } catch (Exception e) {
         // ignore errors
      } finally {
         putAccess(sID, access);
      }
      return config;
   }

   /**
    * Creates the PLA, obviously this differs by the type of PLA you use
    * @param config The Configuration for the new PLA
    * @return The new PLA as a ProcessorA-type
    */
   protected abstract ProcessorA createProcessor(EmulatorConfig config);

/**
    * Acquires any PLA for the given application (webservice)
    * @param sWebservice the application (webservice) to use
    * @return the id of the acquired PLA or null if we don't have any more available
    */
   public String acquireAccess(String sWebservice) {
      AdapterAccessA access = null;
      String sFoundKey = null;
      try {
         removeExpired();
         synchronized (m_htEmulators) {
            Enumeration en = m_htEmulators.keys();
            while (en.hasMoreElements()) {
               try {
                  String sKey = (String) en.nextElement();
                  AdapterAccessA a = (AdapterAccessA) m_htEmulators.get(sKey);
                  // Only the first free entry with a matching webservice is taken; entries with no
                  // webservice throw here and are skipped.
                  if (access == null 
                      && !a.inUse
                      && a.webservice.equalsIgnoreCase(sWebservice)) {
                     access = a;
                     sFoundKey = sKey;
                  }
               } catch (Exception e) {
                  // ignore exceptions
                }
            }
            // The found entry is marked in use and stays in the table, so no other caller can
            // acquire it until it is released, while getAccess and releaseAccess still find it.
            if (access != null) {
               access.updateTime();
               access.inUse = true;
            }
         }
      } catch (Exception e) {
         handleException(e);
      }
      return sFoundKey;
   }

   /**
    * Releases the access with the given indentifier
    * @param sID Te identifier of the access to release
    */
   public void releaseAccess(String sID) {
      AdapterAccessA access = null;
      try {
         removeExpired();
         synchronized (m_htEmulators) {
            access = (AdapterAccessA) m_htEmulators.get(sID);
            if (access != null) {
               access.updateTime();
               // Clearing inUse makes the entry available to acquireAccess again; an id not in the
               // table is ignored.
               access.inUse = false;
            }
         }
      } catch (Exception e) {
         handleException(e);
      }
   }
   
   /**
    * Lists all PLAs with a current instance
    * @return An array of String-Arrays consisting of string[0] = id and string[1] = applicationname (or webservice), empty if there is no instance
    */
   public String[][] listAccess() {
      Vector v = new Vector();

      Enumeration en = m_htEmulators.keys();
      while (en.hasMoreElements()) {
         try {
            String sID = (String) en.nextElement();
            AdapterAccessA access = (AdapterAccessA) m_htEmulators.get(sID);
            String[] s = new String[2];
            s[0] = sID;
            s[1] = access.webservice;
            // Only PLAs bound to a webservice are listed; a PLA created through createAccess alone
            // is left out.
            if (access.webservice != null) {
               v.add(s);
            }
         } catch (Exception e) {
            // ignore exceptions
         }
      }
      
      String[][] sa = new String[v.size()][];
      for (int i = 0; i < v.size(); i++)
         sa[i] = (String[]) v.get(i);
      
      return sa;
   }
}
