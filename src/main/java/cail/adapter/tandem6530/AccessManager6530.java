/*
 * Supplies the 6530 terminal parts to the generic access manager. A single shared instance builds
 * a Processor6530 from emulator settings and wraps it in an AdapterAccess6530 for each session.
 */
package cail.adapter.tandem6530;

import cail.adapter.AccessManagerA;
import cail.adapter.AdapterAccessA;
import cail.adapter.AdapterConfig;
import cail.emulator.EmulatorConfig;
import cail.emulator.ProcessorA;
import cail.emulator.tandem6530.Processor6530;

public class AccessManager6530 extends AccessManagerA
  {
  static private AccessManager6530 m_instance = null;

  // Construction
  static synchronized public AccessManager6530 getInstance()
    {
    // Synchronised, so two threads calling first at the same time get the same instance.
    if (m_instance == null)
      m_instance = new AccessManager6530();
    return m_instance;
    }

  /**
   * The constructor is private, so getInstance is the only way to obtain an instance.
   */
  private AccessManager6530()
    { }

  // Abstract methods
  protected ProcessorA createProcessor(EmulatorConfig config)
    {
    Processor6530 processor = null;
    try
      { processor = new Processor6530(config); }
    catch(Exception e)
      { handleException(e); }
    return processor;
    }
  
  /**
   * The processor is cast to Processor6530. Any failure, including a cast error, goes to
   * handleException and null is returned.
   */
  protected AdapterAccessA createNewAccess(ProcessorA processor,
                                               AdapterConfig adapterConfig,
                                               String sessionID)
    {
    AdapterAccess6530 access = null;
    try
      { access = 
        new AdapterAccess6530((Processor6530) processor, adapterConfig, sessionID); }
    catch(Throwable t)
      { handleException(t); }
    return access;
    }
  }
