/*
 * Turns a terminal session's screen into HTML through a fresh parser, and writes posted field
 * values back into a block-mode screen. Each public method takes the session's AdapterAccess6530
 * from the AccessManager6530 singleton with getAccess. It hands the access back with putAccess in
 * a finally block, so the access is returned even when a step throws. Exceptions go to
 * handleException and the method returns its default value. The completion flag set by
 * setScreenCompletion is the only state kept between calls, and it is read by
 * createScreenDocument.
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

/**
 * Adapter used to capture a dump of the screen to be parsed
 * into HTML Fields.
 */
public class HTMLAdapter6530 extends AdapterA {

    private String      m_HTMLdump= "";
    private boolean     m_bComplete = false;

    public HTMLAdapter6530(String strCodeBase){
        super("CailHTMLAdapter6530", strCodeBase);
    }

    protected HTMLAdapter6530(String strApp, String strCodeBase){
        super(strApp, strCodeBase);
    }

    /**
     * Moves the emulator cursor to the start of block-mode field iField. findFieldStartBlock gives
     * a screen point, which is converted to buffer coordinates because setCursor takes buffer
     * positions. A negative field number or an empty session ID returns before any access is
     * taken.
     */
    public void setFocusBlock(String sessionID, int iField){
        AdapterAccess6530 access=null;
        if ((iField <= -1) || ((sessionID == null) || (sessionID.length() <= 0)))
            return;
        try {
            access = (AdapterAccess6530)getAccessManager().getAccess(sessionID);
            Point posScreen = ((Processor6530)access.getProcessor()).findFieldStartBlock (-1, iField);

            Point posBuffer = access.getProcessor().screenToBuffer(posScreen);
            access.getProcessor().setCursor(posBuffer.x, posBuffer.y);
        } catch(Exception e) {
            handleException(e);
        } finally {
            getAccessManager().putAccess(sessionID, access);
        }
    }

    public String createScreenPage(String sessionID) {
        return createScreenDocument(sessionID);
    }

    /**
     * Returns null for an empty session ID, when no access exists, or when any step throws.
     * Otherwise it waits for a screen change before reading, so the HTML reflects the host's
     * latest output.
     */
    protected String createScreenDocument(String sessionID) {
        String result = null;
        AdapterAccess6530 access = null;
        if((sessionID == null) || (sessionID.length() <= 0))
            return result;

        try {
            access = (AdapterAccess6530) getAccessManager().getAccess(sessionID);
            if (access != null){
                //wait for screen change first
                doWaitScreen(access);
                EmulChar6530[][] s = null;
                // The complete screen is read only when completion was requested and the session
                // is in character mode; block mode always reads getScreen.
                if((m_bComplete == true) && (access.isBlockMode() == false)){
                    s = (EmulChar6530[][]) access.getCompleteScreen();
                }
                else{
                    s = (EmulChar6530[][]) access.getScreen();
                }

                // Block mode yields form fields, while character mode yields plain characters plus
                // the cursor position.
                if(access.isBlockMode() == true)
                    result = this.getParser(sessionID).parseToFields(s);
                else
                    result = getParser(sessionID).parseToChars(s, access.getCursorPosScreen());
            }
        } catch(Exception e){
            handleException(e);
        } finally {
            getAccessManager().putAccess(sessionID, access);
        }
        return result;
    }


    //a parser for each call, so that concurrent pages keep their own session id
    protected HTMLScreenParser6530 getParser(String sessionID){
        HTMLScreenParser6530 parser = null;
        try {
            parser = new HTMLScreenParser6530();
            parser.sessionID = sessionID;
        } catch (Exception e) {
            handleException(e);
        }
        return parser;
    }


    /**
     * Returns false for an empty session ID or when the lookup throws.
     */
    public boolean isBlockMode(String sessionID){
        AdapterAccess6530 access= null;
        boolean isBlockMode = false;
        if((sessionID == null) || (sessionID.length() <= 0))
            return isBlockMode;
        try{
            access = (AdapterAccess6530)getAccessManager().getAccess(sessionID);
            isBlockMode = access.isBlockMode();
        } catch(Exception e) {
            handleException(e);
        } finally {
            getAccessManager().putAccess(sessionID, access);
        }
        return isBlockMode;
    }


    /**
     * Keys must be Integer field numbers and values Strings. A field is cleared and retyped only
     * when its posted text differs from its current content. A field whose lookup, cast or
     * comparison throws is reported and skipped, and the remaining fields are still processed.
     */
    public void setFieldsBlock(String sessionID, Map field2Data){
        AdapterAccess6530 access=null;
        if ((sessionID == null) || (sessionID.length() <= 0) || (field2Data == null))
            return;
        try {
            Set fields = field2Data.keySet();
            if (fields != null){
                access = (AdapterAccess6530)getAccessManager().getAccess(sessionID);
                String debug = "setFieldsBlock:\r\n";

                // dump the current field contents until a field lookup fails
                for (int i=1; i<100; i++) {
                    try {
                        debug = debug + "Field"+ i + "='" + access.getDataFromField(i) + "'; ";
                    } catch (Exception e) {
                        i = 101;
                    }      
                }

                access.capture(debug, "html");
                Iterator iterator = fields.iterator();
                while (iterator.hasNext()){
                    try {
                        Integer nField = (Integer) iterator.next();
                        // The first character of the stored field is dropped before trimming, so a
                        // stored "Xabc  " compares as "abc".
                        String oldData = access.getDataFromField(nField).substring(1).trim();
                        String newData = (String)field2Data.get(nField);
                        if(!newData.equals(oldData)){
                            access.putDataToField("", nField);
                            Point posScreen = ((Processor6530)access.getProcessor()).findFieldStartBlock(-1, nField);
                            Point posBuffer = access.getProcessor().screenToBuffer(posScreen);
                            // The capture records field number, old text, new text and buffer
                            // position before the cursor moves and typing starts.
                            access.capture(nField.toString() + ":" + oldData + ":" + newData + ", " + posBuffer.toString(), "html");
                            access.getProcessor().setCursor(posBuffer.x, posBuffer.y);
                            access.typeString((String) field2Data.get(nField));
                        }
                    }
                    catch (Exception e){
                        handleException(e);
                    }
                }
            }
        } catch(Exception e) {
           handleException(e);
        } finally {
            getAccessManager().putAccess(sessionID, access);
         }
    }

    //return the instance of the specific access manager
    protected AccessManagerA getAccessManager(){ return AccessManager6530.getInstance(); }

    //initialise screen capture for screen completion
    //to be used with blockmode
    public void setScreenCompletion(boolean bComplete){
        // Takes effect on the next createScreenDocument call, and only for character-mode
        // sessions.
        m_bComplete = bComplete;
    }

}
