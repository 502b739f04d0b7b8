/*
 * Turns DOM documents describing screens or messages into page text for the adapter. Subclasses
 * build the screen document and supply a parser. transformIntoPage runs the document through one
 * XSLT stylesheet shared by all instances when the Transform setting is on. Otherwise it
 * serializes the XML and points it at the stylesheet, so the reader of the XML can do the
 * transformation. The compiled stylesheet is loaded lazily from the configured TransformationFile
 * and is dropped when setXSLTFile names a different file, while doWaitScreen lets subclasses wait
 * for a session's screen to settle before reading it.
 */
package cail.adapter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class XMLAdapterA extends AdapterA
  {
  protected XMLScreenParserA m_parser = null;

  /**
   * The transformer and source are static, so every instance and thread shares one compiled
   * stylesheet and one DOMSource; they are used under the class lock, one transform at a time.
   */
  private static Transformer m_tr = null;
  private static DOMSource m_src;

  /**
   * Setting this JAXP system property picks the TransformerFactory implementation for every later
   * TransformerFactory.newInstance() in the JVM, including the one in getTransformer. Any failure,
   * such as a null configured class name making setProperty throw, is ignored, and the platform
   * default stays in use.
   */
  public XMLAdapterA(String app, String codeBase)
    {
    super(app, codeBase);
    try
      {
      System.setProperty("javax.xml.transform.TransformerFactory", getConfig().TransformerFactory);
      }
    catch(Exception e)
      { ; }
    }

	/**
	 * Only a non-empty name that differs from the current TransformationFile takes effect.
	 * Clearing m_tr makes the next getTransformer call compile the new file, while null, empty or
	 * the same name keep the compiled stylesheet.
	 */
	public void setXSLTFile(String sFileName)
		{
		try
		  {
		  if ((sFileName != null) && (sFileName.length() > 0) &&
		      !sFileName.equals(getConfig().TransformationFile))
		    {
		    m_tr = null;
		    getConfig().TransformationFile = sFileName;
		    }
  		}
		catch(Exception e)
		  { handleException(e);  }
		}

  /**
   * Any exception from the subclass's createScreenDocument is passed to handleException, and the
   * page is then null.
   */
  public String createScreenPage(String sessionID)
    {
    String sPage = null;
    try
      {
      sPage = createScreenDocument(sessionID);
      }
		catch(Exception e)
		  { handleException(e);  }
    return sPage;
    }

  abstract public String createScreenDocument(String sessionID);

  protected abstract XMLScreenParserA getParser();

  /**
   * Returns the transformed page when transformation is on and yields non-empty text. In every
   * other case, including when getTransformer returns null and transform throws, it falls back to
   * the serialized XML with a stylesheet instruction, so null results only when the fallback also
   * fails.
   */
  protected String transformIntoPage(Document xmlDoc)
    {
    String sPage = null;
    try
      {
      if (getConfig().Transform)
	      try
	      {
	      StringWriter sw = new StringWriter();
	      StreamResult res = new StreamResult(sw);
	
	      // The lock covers both setting the node on the shared DOMSource and the transform;
	      // without it, another thread could swap the node while a transform is still reading it.
	      synchronized (XMLAdapterA.class)
	        {
	        if (m_src == null)
	          m_src = new DOMSource();
	
	        if (m_src != null)
	          m_src.setNode(xmlDoc);
	        getTransformer().transform(m_src, res);
	        }
	      // Removes the UTF-8 META tag from the transformer's output; only this exact spelling and
	      // attribute order is matched.
	      String sPageOrig = sw.toString().replaceAll("<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">", "");
	      // Translate Latin-1 character entities back to characters
	      try
		      {
		      sPageOrig = sPageOrig.replaceAll("&agrave;", "à");
		      sPageOrig = sPageOrig.replaceAll("&aacute;", "á");
		      sPageOrig = sPageOrig.replaceAll("&acirc;", "â");
		      sPageOrig = sPageOrig.replaceAll("&atilde;", "ã");
		      sPageOrig = sPageOrig.replaceAll("&auml;", "ä");
		      sPageOrig = sPageOrig.replaceAll("&aring;", "å");
		      sPageOrig = sPageOrig.replaceAll("&aelig;", "æ");
		      sPageOrig = sPageOrig.replaceAll("&ccedil;", "ç");
		      sPageOrig = sPageOrig.replaceAll("&egrave;", "è");
		      sPageOrig = sPageOrig.replaceAll("&eacute;", "é");
		      sPageOrig = sPageOrig.replaceAll("&ecirc;", "ê");
		      sPageOrig = sPageOrig.replaceAll("&euml;", "ë");
		      sPageOrig = sPageOrig.replaceAll("&igrave;", "ì");
		      sPageOrig = sPageOrig.replaceAll("&iacute;", "í");
		      sPageOrig = sPageOrig.replaceAll("&icirc;", "î");
		      sPageOrig = sPageOrig.replaceAll("&iuml;", "ï");
		      sPageOrig = sPageOrig.replaceAll("&eth;", "ð");
		      sPageOrig = sPageOrig.replaceAll("&ntilde;", "ñ");
		      sPageOrig = sPageOrig.replaceAll("&ograve;", "ò");
		      sPageOrig = sPageOrig.replaceAll("&oacute;", "ó");
		      sPageOrig = sPageOrig.replaceAll("&ocirc;", "ô");
		      sPageOrig = sPageOrig.replaceAll("&otilde;", "õ");
		      sPageOrig = sPageOrig.replaceAll("&ouml;", "ö");
		      sPageOrig = sPageOrig.replaceAll("&divide;", "÷");
		      sPageOrig = sPageOrig.replaceAll("&oslash;", "ø");
		      sPageOrig = sPageOrig.replaceAll("&ugrave;", "ù");
		      sPageOrig = sPageOrig.replaceAll("&uacute;", "ú");
		      // Covers characters 224 to 250 written as numeric references, for example "&#233;"
		      // becomes é; 251 and above are left as references.
		      for (char c = 224; c < 251; c++)
		        sPageOrig = sPageOrig.replaceAll("&#"+(int)c+";", c+"");
		      }
		    catch(Exception e)
		      { ; }
		      
          // An empty transform result is not kept, so the fallback below runs instead.
          if ((sPageOrig != null) && (sPageOrig.length() > 0))
            sPage = sPageOrig;
	      }
	      catch(Exception e)
	        { handleException(e); }
      if (sPage == null)
        {
	      // In the fallback, the parser serializes the document and includeXMLTag adds an
	      // xml-stylesheet instruction, leaving the transformation to whoever reads the XML.
	      sPage = includeXMLTag(getParser().expandNode(xmlDoc));
        }
		}
		catch(Exception e)
		  { handleException(e);  }
    return sPage;
    }

  /**
   * Inserts the stylesheet instruction right after the first "?>", which normally ends the XML
   * declaration. Because i must be above 0, text with no "?>" comes back unchanged. A null
   * TransformationFile gives an empty href.
   */
  private String includeXMLTag(String sPageXML)
    {
    String sFileXSL = getConfig().TransformationFile;

    if (sFileXSL == null)
      sFileXSL = "";

    int i = sPageXML.indexOf("?>");
    if (i > 0)
      {
      i += "?>".length();
      StringBuffer sbPageXML = new StringBuffer(sPageXML);
      sbPageXML.insert(i, "\r\n<?xml-stylesheet type=\"text/xsl\" href=\""+sFileXSL+"\"?>");
      return sbPageXML.toString();
      }
    else
      return sPageXML;
    }
  
  /**
   * Builds a <message> root holding the text as a CDATA section, so markup characters in the
   * message are not parsed; a null message becomes an empty section. Returns null if the DOM
   * cannot be built.
   */
  private Document createXmlMessage(String sMsg)
  	{
  	Document xmlDoc = null;
		try
	  	{
			xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = xmlDoc.createElement("message");
			xmlDoc.appendChild(root);
			if (sMsg == null)
			  sMsg = "";
			root.appendChild(xmlDoc.createCDATASection(sMsg));
	  	}
	  catch(Exception e)
	    { handleException(e);	    }
	  return xmlDoc;
  	}

  public String createMessage(String sMessage)
    {
    String sPage = null;
    try
      {
      Document xmlDoc = createXmlMessage(sMessage);
      return transformIntoPage(xmlDoc);
      }
		catch(Exception e)
		  {
			handleException(e);
		  }
    return sPage;
    }

  public String createErrorMessage(String sMessage)
    {
    try
      {
      Document xmlDoc = createXmlMessage(sMessage);
      Element root = xmlDoc.getDocumentElement();
      // The type="error" attribute on the root is all that sets this document apart from the one
      // createMessage builds.
      root.setAttribute("type", "error");
      return transformIntoPage(xmlDoc);
      }
		catch(Exception e)
		  {
			handleException(e);
		  }
    return null;
    }

  /**
   * Blocks until the session's screen appears settled. Each pass clears m_bNotifiedScreen and
   * waits on the access object. Another pass follows while the flag was set again during the wait
   * or the processor's input buffer still holds data, as long as the session stays connected.
   * SmartDelay is raised to at least 100 ms, and nSafeCount caps the loop at 11 waits, e.g. 1100
   * ms with a 100 ms delay. The wait runs inside synchronized (access) because Object.wait
   * requires the monitor.
   */
  protected void doWaitScreen (AdapterAccessA access)
    {
    if (access == null)
      return;
    try
      {
      int delay = access.getConfig().SmartDelay;
      if (delay < 100)
        delay = 100;
      synchronized (access)
        {
        int nSafeCount = 0;
     	  do
     	    {
          access.m_bNotifiedScreen = false;
        	access.wait(delay);
          }
        while((access.m_bNotifiedScreen || 
           !access.getProcessor().isInputBufferEmpty()) &&
      	   access.isConnected() &&
      	   (nSafeCount++ < 10));
      	}
      }
    catch(Exception e)
      {
      // Restores the interrupt flag that wait cleared when it threw, so callers can still see the
      // interruption.
      if (e instanceof InterruptedException)
        Thread.currentThread().interrupt();
      handleException(e);
      }
    }

	/**
	 * Compiles the configured stylesheet once and caches it in the static m_tr. When no stream can
	 * be opened or compilation fails, m_tr stays null and null is returned. The stream is closed
	 * in the finally block whether or not compilation succeeds.
	 */
	private Transformer getTransformer()
		{
    try
      {
			if ( m_tr == null )
      	{
      	TransformerFactory tf = TransformerFactory.newInstance();
  		
   		  InputStream isTransformationFile = 
   		       getInputStream(getConfig().TransformationFile);
        if (isTransformationFile != null)
          try
            { m_tr = tf.newTransformer(new StreamSource(isTransformationFile)); }
          finally
            { isTransformationFile.close(); }
      	}
      }
	  catch(Throwable t)
	    { handleException(t);  }
		return m_tr;
		}

	/**
	 * Tries the sources in order: the file as given, the file under the code base, a classpath
	 * resource at the root, a URL, and a URL under the code base; each of the first three returns
	 * as soon as it opens. The name argument is only checked for null or empty, since each attempt
	 * reads getConfig().TransformationFile. Errors are swallowed, and null means nothing opened.
	 */
	private InputStream getInputStream(String sFileName)
		{
		if ((sFileName == null) || (sFileName.length() == 0))
		  return null;

		InputStream is = null;
    try
      {
	    try
	      {
	      is = new FileInputStream(getConfig().TransformationFile);
	      }
      catch(Exception e0)
        { ; }
      if (is != null)
        return is;
      
      try
        {
        is = new FileInputStream(getConfig().getCodeBase()+getConfig().TransformationFile);
        }
      catch(Exception e1)
        { ; }
      if (is != null)
        return is;

      try
        {
        is = this.getClass().getResourceAsStream("/"+getConfig().TransformationFile);
        }
      catch(Exception e2)
        { ; }
      if (is != null)
        return is;

      try
        {
        is = 
           new URL(getConfig().TransformationFile).openStream(); 
        }
      catch(Exception e3)
        { ; }

      try
        {
        is = 
           new URL(getConfig().getCodeBase()+getConfig().TransformationFile).openStream(); 
        }
      catch(Exception e4)
        { ; }
      }
    finally
      { return is; }
		}
  }
