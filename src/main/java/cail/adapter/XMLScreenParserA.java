package cail.adapter;

import cail.utility.MessageLogging;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Serialises DOM nodes to indented XML text for the raw XML page output.
 */
public abstract class XMLScreenParserA
  {
  // Members
  protected Transformer m_tr;

  public synchronized String expandNode(Node node)
    {
    String sPage = null;
    try
      {
      StringWriter sw = new StringWriter();
      StreamResult res = new StreamResult(sw);

      // The default transformer is created once per parser and reused, with output properties
      // reset on each call; the method is synchronized, as sessions share the parser.
      if ( m_tr == null )
        m_tr = TransformerFactory.newInstance().newTransformer();
      if (m_tr != null)
        {
        m_tr.setOutputProperty(OutputKeys.METHOD,"xml");
        m_tr.setOutputProperty(OutputKeys.INDENT,"yes");
        m_tr.setOutputProperty(OutputKeys.MEDIA_TYPE,"text/xml");
        m_tr.transform(new DOMSource(node), res);
        }
      String sPageOrig = sw.toString();
      if ((sPageOrig != null) && (sPageOrig.length() > 0))
        sPage = sPageOrig;
      }
    catch(Exception e)
      { MessageLogging.exception(e); }
    // Null when serialisation fails or produces nothing.
    return sPage;
    }

  }
