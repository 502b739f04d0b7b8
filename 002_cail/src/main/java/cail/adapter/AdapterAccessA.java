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
 * This class is an abstract summary of all methods and functions an PLA has to offer
 *
 */
public abstract class AdapterAccessA implements ProcessorListener {
  private ProcessorA m_proc = null;
  private AdapterLog Log = null;
  public boolean m_bNotifiedScreen = false;
  private long m_lTime = 0;
  private AdapterConfig m_config;
  public boolean inUse = false;
  public String webservice = null;

  /**
   * Creates an instance of an AdapterAccessA
   * @param proc The Connection to the Host
   * @param config The configuration
   * @param sAccessID the id returned by Access-Manager
   */
  public AdapterAccessA(ProcessorA proc, AdapterConfig config, String sAccessID) {
    // The timestamp is set first, so a new object does not look expired.
    updateTime();
    Log = new AdapterLog(config, sAccessID);
    m_proc = proc;
    m_config = config;
    // This object registers itself as listener, which is how cursorChanged, justDisconnected and
    // screenReady get called.
    proc.addProcessorListener(this);
  }

  /** Returns whether this object is marked as expired
   * @param lSpan The expiration time as a time-span
   * @return true, if this object is marked as expired, false otherwise
   */
  public boolean isExpired(long lSpan) {
    long lNow = System.currentTimeMillis();
    // Expired means strictly more than lSpan milliseconds since the last updateTime.
    return lNow - m_lTime > lSpan;
  }

  /**
   * Marks this object with the current time
   */
  public void updateTime() {
    m_lTime = System.currentTimeMillis();
  }

  /** Connects to the host
   */
  public void connect() {
    try {
      getProcessor().onConnect();
    } catch (Exception e) {
      handleException(e);
    }
  }

  public void cursorChanged(Point newPoint) {
    notifyCursorChanged(newPoint);
  }


  /** Disconnects from the host
   */
  public void disconnect() {
    try {
      getProcessor().close();
    } catch (Exception e) {
      handleException(e);
    }
  }

  /** Disconnects from the host, same affect as disconnect */
  public void doClose() {
    try {
      getProcessor().close();
    } catch (Exception e) {
      handleException(e);
    }
  }

  /** sends a key-sequence to the host
   * @param key Description of the key-Sequence to be sent.
   */
  public void doKey(String key) {
    if (key != null) {
      try {
        KeyInput keyInput = new KeyInput();
        keyInput.setID(KeyInput.ID_KEYSTRING);
        keyInput.setKeyString(key);
        getProcessor().processKeyInput(keyInput);
      } catch (Exception e) {
        handleException(e);
      }
    }
  }

  /**
   * Get the local clipboard as a String
   * @return the local clipboard as a String, empty string in case of an error
   */
  public String getClipBoardString() {
    String s = null;
    try {
      s = getProcessor().getClipBoardString();
    } catch (Exception e) {
      handleException(e);
    }
    // Errors and null from the processor both give an empty string, so callers never get null.
    return (s != null) ? s : "";
  }

  /**
   * Get the cursor position
   * @return the point in the screen
   */
  public Point getCursorPosScreen() {
    Point p = null;
    try {
      // A null processor gives a null point instead of an exception.
      if (getProcessor() != null)
        p = getProcessor().bufferToScreen(getProcessor().getCursorPos());
    } catch (Exception e) {
      handleException(e);
    }
    return p;
  }

  /** Gets the hostname of the server
   * @return hostname or null
   */
  public String getHost() {
    String s = null;
    try {
      s = getProcessor().getConfig().Address;
    } catch (Exception e) {
      handleException(e);
    }
    return s;
  }

  /**
   * Retrieves several screenlines
   * @param startingRow The starting Row of the lines to retrieve
   * @param count the number of rows to retrieve
   * @return A String representing the requested rows
   */
  public String getLinesAsString(int startingRow, int count) {
    StringBuffer sb = null;
    try {
      // With count rows from startingRow; a null result from getLines makes this method return
      // null rather than an empty string.
      EmulCharA[][] screen = getProcessor().getEmulCharScreen().getLines(startingRow, count);
      if (screen != null) {
        sb = new StringBuffer();
        StringBuffer sLine = new StringBuffer();
        for (int nLine = 0; nLine < screen.length; ++nLine) {
          sLine.setLength(0);
          for (int nChar = 0; nChar < screen[nLine].length; ++nChar) {
            char c = screen[nLine][nChar].charValue;
            // Zero characters become spaces, so empty cells keep the column positions of later
            // text.
            if (c != 0)
              sLine.append(c);
            else
              sLine.append(' ');
          }
          // Trailing spaces and NULs are trimmed, e.g. "AB  " becomes "AB", before the CRLF is
          // appended.
          for (int n = sLine.length() - 1; n >= 0; --n) {
            char c = sLine.charAt(n);
            if (c == ' ' || c == '\0')
              sLine.setLength(n);
            else
              break;
          }
          sLine.append("\r\n");
          sb.append(sLine.toString());
        }
      }
    } catch (Exception e) {
      handleException(e);
    }
    return sb == null ? null : sb.toString();
  }

  /** Gets the Portnumber of the server
   * @return portnumber 0 in case of an error
   */
  public int getPort() {
    int port = 0;
    try {
      port = getProcessor().getConfig().Port;
    } catch (Exception e) {
      handleException(e);
    }
    return port;
  }

  /** retrieves the current screen
   * @return The current screen as a matrix of Emulation-Characters
   */
  public EmulCharA[][] getScreen() {
    EmulCharA[][] psSingleScreen = null;
    try {
      // The visible screen is MaxRows lines starting at the processor's m_iStartLine, not at the
      // top of the buffer.
      psSingleScreen = getProcessor().getEmulCharScreen().getLines(getProcessor().m_iStartLine,
          getProcessor().getConfig().MaxRows);
    } catch (Exception e) {
      handleException(e);
    }
    return psSingleScreen;
  }

  /** retrieves the complete screen buffer
   * @return The complete screen buffer as a matrix of Emulation-Characters
   */
  public EmulCharA[][] getCompleteScreen() {
    EmulCharA[][] psSingleScreen = null;
    try {
      psSingleScreen = getProcessor().getEmulCharScreen().getLines(0);
    } catch (Exception e) {
      handleException(e);
    }
    return psSingleScreen;
  }

  /** retrieves the current screen
   * @return The current screen as a String
   */
  public String getScreenAsString() {
    String s = null;
    try {
      // Same window as getScreen; null from getLinesAsString becomes an empty string.
      s = getLinesAsString(getProcessor().m_iStartLine, getProcessor().getConfig().MaxRows);
    } catch (Exception e) {
      handleException(e);
    }
    return (s != null) ? s : "";
  }

  /** retrieves one specific line of the current screen
   * @param nLine The number of the requested line
   * @return A String representing the requested line
   */
  public String getScreenLine(short nLine) {
    String s = null;
    try {
      // nLine is relative to the visible screen; a value of MaxRows or more gives an empty string.
      if (nLine < getProcessor().getConfig().MaxRows) {
        s = getLinesAsString(getProcessor().m_iStartLine + nLine, 1);
      }
    } catch (Exception e) {
      handleException(e);
    }
    return (s != null) ? s : "";
  }

  /**
   * General Exception Handler
   * This method is called by any of the access functions in case of an exception
   * the default behavior is to call the processor's exception handler
   * @param t The exception to handle
   */
  protected void handleException(Throwable t) {
    // Every access method routes its errors here, so a subclass can change error handling for all
    // of them in one place.
    getProcessor().handleException(t);
  }

  /** Returns whether the host is connected
   * @return true, if the host is connected, false otherwise
   */
  public boolean isConnected() {
    boolean b = false;
    try {
      if (getProcessor() != null)
        b = getProcessor().isConnected();
    } catch (Exception e) {
      handleException(e);
    }
    return b;
  }

  /**
   * called when the host has disconnected, dispatches the notification to notifyDisconnected
   */
  public void justDisconnected() {
    notifyDisconnected();
  }

  /**
   * notifys the Adapters superclass that cursor position has changed, the new
   * position is contained in the point as the argument
   * @param newPoint the point that indicates the new position of the cursor
   */
  protected void notifyCursorChanged(Point newPoint) {}

  /**
   * notifys the Adapters superclass that host has disconnected
   */
  protected void notifyDisconnected() { }

  /** pastes the clipboard content to the host
   */
  public void paste() {
    try {
      getProcessor().pasteString();
    } catch (Exception e) {
      handleException(e);
    }
  }

  public void screenReady() {
    try {
      synchronized(this) {
        m_bNotifiedScreen = true;
        // Wakes any thread waiting on this object for the screen-ready flag; the flag is set
        // before notifyAll while holding the lock.
        notifyAll();
      }
    } catch (Exception e) {}
  }

  /** puts the param into the local clipboad
   * @param s The String to put to clipboard
   */
  public void setClipBoardString(String s) {
    try {
      StringSelection sel = new StringSelection(s);
      getProcessor().getClipboard().setContents(sel, null);
    } catch (Exception e) {
      handleException(e);
    }
  }

  /** sets the hostname for the next connection
   * @param host The hostname or IP-address of the host to connect to
   */
  public void setHost(String host) {
    try {
      getProcessor().getConfig().Address = host;
    } catch (Exception e) {
      handleException(e);
    }
  }

  /** Sets the server port number for the next connection
   * @param port The portnumber
   */
  public void setPort(int port) {
    try {
      getProcessor().getConfig().Port = port;
    } catch (Exception e) {
      handleException(e);
    }
  }

  public void setSSL(boolean value) {
    try {
      getProcessor().getConfig().SSLEnabled = value;
    } catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * types a String to the current cursorposition
   * @param s The String to type
   */
  public void typeString(String s) {
    try {
      getProcessor().typeString(s);
    } catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * waits for a given String on the host for the specified time
   * @param lSecToWait The number of mSec to wait
   * @param sText The String to search
   */
  public void waits(long lSecToWait, String sText) {
    try {
      // These fields only arm the processor's wait state and return at once; the processor does
      // the actual waiting, with lSecToWait taken as milliseconds.
      getProcessor().m_lMillSecStartToWait = System.currentTimeMillis();
      getProcessor().m_lMillSecToWait = lSecToWait;
      getProcessor().m_sTextToWait = sText;
      getProcessor().m_bWaitShowChar = false;
      getProcessor().m_bWaitShowWord = true;
      // The waiting flag is set last, after the start time, duration and text are in place.
      getProcessor().m_bWaitingForText = true;
    } catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * Writes a capture entry to the log
   * @param sOut The data to write
   * @param sName The name of the capture file, added to the log file's name
   */
  public void capture(String sOut, String sName) {
    Log.capture(sOut, sName);
  }

  /**
   * sets whether the capturing is turned on or not
   * @param b True, if capturing should be on, false otherwise
   */
  public void setCapturing(boolean b) {
    Log.setCapturing(b);
  }

  /**
   * Retrieves the current processor
   * @return The current processor
   */
  public ProcessorA getProcessor() {
    return m_proc;
  }

  /**
   * Retrieves the config of the current processor
   * @return the Config
   */
  public AdapterConfig getConfig() {
    return m_config;
  }

  public String callbackservice = null;

  /**
   * Sends a SOAP request read from the file "KeepAlive" in the working directory to
   * callbackservice and writes the reply to standard output.
   */
  public void keepAlive() {
    FileInputStream fisRequest = null;
    try {
      URL url = new URL(callbackservice);
      String namespace = "urn:GoogleSearch"; 
      QName serviceName = new QName(namespace, "GoogleSearchService");
      QName portName = new QName(namespace, "GoogleSearchPort");

      // Create the dispatch object
      Dispatch<SOAPMessage> dispatch = 
          Service.create(url, serviceName).createDispatch(portName, 
              SOAPMessage.class, Service.Mode.MESSAGE);

      // Create the factory object SAAJ MessageFactory used to create
      // a SOAP message.
      MessageFactory mf = MessageFactory.newInstance();
      // A null MIME header set is passed, so the message headers come only from the file content.
      fisRequest = new FileInputStream("KeepAlive");
      SOAPMessage request = mf.createMessage( null, fisRequest);

      // Invoke the service to return the response message.
      SOAPMessage response = dispatch.invoke(request);
      // Print the response message
      response.writeTo(System.out);
    } catch (Exception ex) {
      // keep-alive failures are ignored
    } finally {
      try {
        if (fisRequest != null)
          fisRequest.close();
      } catch (Exception ex) {
      }
    }
  }

}
