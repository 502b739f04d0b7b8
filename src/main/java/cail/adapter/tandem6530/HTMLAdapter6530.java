/*
 * Builds HTML pages of a 6530 session's screen and feeds form input back into that session. Each
 * method borrows the session's access from the singleton AccessManager6530 and hands it back with
 * putAccess in a finally block. createScreenDocument waits for the screen to settle, then renders
 * block-mode screens as fields and conversational screens as characters with the cursor.
 * setFieldsBlock and setFocusBlock write to fields or move the cursor by block number.
 */
package cail.adapter.tandem6530;

import cail.adapter.AccessManagerA;
import cail.adapter.AdapterA;
import cail.emulator.tandem6530.EmulChar6530;
import cail.emulator.tandem6530.Processor6530;

import java.awt.Point;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTMLAdapter6530 extends AdapterA
  {
  // Members
  private String m_HTMLdump = "";
  /**
   * When true and the session is conversational, the complete screen is rendered instead of the
   * current one; setScreenCompletion sets it for every session of this adapter.
   */
  private boolean m_bComplete = false;


  // Construction
  public HTMLAdapter6530(String sCodeBase)
    { this("CailHTMLAdapter6530", sCodeBase); }
  
  protected HTMLAdapter6530(String sApp, String sCodeBase)
    { super(sApp, sCodeBase); }
  
  /**
   * Moves the cursor to the start of the given block; a negative block id or an empty session id
   * does nothing.
   */
  public void setFocusBlock (String sessionID, int nBlockId)
    {
    AdapterAccess6530 access = null;
    if ((nBlockId > -1) &&
        (sessionID != null) && (sessionID.length() > 0))
	    try
	      {
	      access = (AdapterAccess6530) getAccessManager().getAccess(sessionID);
			  Point pos = 
    	  ((Processor6530)access.getProcessor()).findFieldStartBlock(-1, nBlockId);
        Point lineFocus = access.getProcessor().screenToBuffer(pos);
        access.getProcessor().setCursor(lineFocus.x, lineFocus.y);
  			}
  		catch(Exception e)
  		  { handleException(e);  }
      finally
        { getAccessManager().putAccess(sessionID, access); }
    }

  public String createScreenPage(String sessionID)
    { return createScreenDocument(sessionID); }

  /**
   * Returns null when the session id is empty, no access exists or rendering fails.
   */
  protected String createScreenDocument(String sessionID)
    {
    String sPage = null;
    AdapterAccess6530 access = null;
    if ((sessionID != null) && (sessionID.length() > 0))
      try
	      {
	      access = (AdapterAccess6530) getAccessManager().getAccess(sessionID);
	      if (access != null)
	        {
	        doWaitScreen(access);
	        EmulChar6530[][] screen = null;
	        if (m_bComplete && !access.isBlockMode())
            screen = (EmulChar6530 [][]) access.getCompleteScreen();
          else
            screen = (EmulChar6530 [][]) access.getScreen();
        
          if (access.isBlockMode())
            sPage = getParser(sessionID).parseToFields(screen);
          else
            sPage = getParser(sessionID).parseToChars(screen,
                                           access.getCursorPosScreen());
          }
      	}
		  catch(Exception e)
		    { handleException(e); return sPage; }
      finally
        { getAccessManager().putAccess(sessionID, access); }
    return sPage;
    }
  
  /**
   * Each call gets a parser of its own, so a page built for one session keeps that session's id
   * while another session's page is built.
   */
  protected HTMLScreenParser6530 getParser(String sessionID)
  	{
  	HTMLScreenParser6530 parser = null;
  	try
  	  {
  	  parser = new HTMLScreenParser6530();
      parser.sessionID = sessionID;
  	  }
  	catch(Exception e)
  	  { handleException(e); }
  	return parser;
  	}

  /**
   * Returns false for an empty session id or any failure. The finally block still hands the access
   * back after the early return.
   */
  public boolean isBlockMode(String sessionID)
    {
    AdapterAccess6530 access = null;
    boolean bBlockMode = false;
    if ((sessionID != null) && (sessionID.length() > 0))
      try
	      {
        access = (AdapterAccess6530) getAccessManager().getAccess(sessionID);
        return access.isBlockMode();
        }
		  catch(Exception e)
		    { handleException(e);  }
      finally
        { getAccessManager().putAccess(sessionID, access); }
    return bBlockMode;
    }

  /**
   * Keys must be Integer field numbers and values must be String. A field is cleared and retyped
   * only when its current text, minus its first character and trimmed, differs from the new value.
   * For example, current text " ABC " and value "ABC" match, so nothing is typed. A failure on one
   * field is handled and the loop goes on with the next.
   */
  public void setFieldsBlock(String sessionID, Map fields)
    {
    AdapterAccess6530 access = null;
    if ((sessionID != null) && (sessionID.length() > 0) &&
        (fields != null))
      try
	      {
        Set keys = fields.keySet();
        if (keys != null)
        {
        access = (AdapterAccess6530) getAccessManager().getAccess(sessionID);
        
        String sFields = "setFieldsBlock:\r\n";
        // Logs fields 1 to 99 before any change; setting i to 101 ends the loop at the first field
        // that throws.
        for (int i = 1; i < 100; i++)
          {
          try
            { sFields += "Field"+i+"='"+access.getDataFromField(i)+"'; "; }
          catch(Exception e)
            {
            i=101;
            }
          }
        access.capture(sFields, "html");
  
      	Iterator iflds = keys.iterator();
      	
        while (iflds.hasNext())
          {
          try
            {
            Integer key = (Integer)iflds.next();
      	    String sFieldValue = access.getDataFromField(key).substring(1).trim();
          	String sFieldVal = (String)fields.get(key);
          	if (!sFieldVal.equals(sFieldValue))
          	  {
                access.putDataToField("", key);
                Point posFieldP= 
          		((Processor6530) access.getProcessor()).findFieldStartBlock(-1, key);
                Point pos = access.getProcessor().screenToBuffer(posFieldP);
                // The capture records the field number, the old and new values, and the buffer
                // position.
                access.capture(key.toString()+":"+sFieldValue+":"+sFieldVal+", "+pos.toString(), "html");
        	    access.getProcessor().setCursor(pos.x, pos.y);
        	    access.typeString(sFieldVal);
          	  }
          	}
          catch(Exception e)
            { handleException(e); }
          }
          
        }
			}
  		catch(Exception e)
  		  { handleException(e);  }
      finally
        { getAccessManager().putAccess(sessionID, access); }
    }

  // AdapterA implementation
  /** Returns the AccessManager6530 created by a call to getInstance().
    */
  protected AccessManagerA getAccessManager()
    { return AccessManager6530.getInstance(); }

  /**
   * Affects every session served by this adapter instance, because the flag is not kept per
   * session.
   */
  public void setScreenCompletion(boolean flag)  
    {
    m_bComplete = flag;
    }
  }
