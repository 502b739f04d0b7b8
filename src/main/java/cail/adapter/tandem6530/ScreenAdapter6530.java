/*
 * Handles one HTTP request per run call and keeps the result for rendering. run reads the action
 * and SessionID parameters, then connects, closes or sends a key, and snapshots the session's
 * screen into m_screen. getHTMLScreen then renders that snapshot as a pre block in character mode
 * or as a table of input cells in block mode, and caches the result in m_sHTML. The request,
 * session ID, screen, HTML and session config live in fields, so run must precede getHTMLScreen
 * and calls on one instance must not overlap. Block-mode posts come back as field<N> and
 * focus_field parameters, the names getHTMLScreen writes into its inputs.
 */
package cail.adapter.tandem6530;

import cail.adapter.AccessManagerA;
import cail.adapter.AdapterA;
import cail.adapter.AdapterConfig;
import cail.emulator.ColourPaletteA;
import cail.emulator.tandem6530.EmulChar6530;
import cail.emulator.tandem6530.Processor6530;

import java.awt.Color;
import java.awt.Point;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public final class ScreenAdapter6530 extends AdapterA {
    private boolean m_bComplete = false;
    private EmulChar6530[][] m_screen = null;
    private HttpServletRequest m_request = null;
    private String m_sSessionID = null;
    private String m_sHTML = null;
    private AdapterConfig m_SessionConfig = null;

    public ScreenAdapter6530(String sCodeBase){
        super("CailScreenAdapter6530", sCodeBase);
    }

    /**
     * The code base starts as null and is then set to the real path of the web application's root.
     */
    public ScreenAdapter6530(ServletConfig servletConfig) {
        super("CailScreenAdapter6530", null);
        this.setServletConfig(servletConfig);
    }

    public void setServletConfig(ServletConfig servletConfig) {
        ServletContext serv = servletConfig.getServletContext();
        this.getConfig().setCodeBase(serv.getRealPath("/"));
    }

    /**
     * Uses the session ID stored by run. A negative field or missing session returns without
     * moving the cursor.
     */
    public void setFocusBlock(int iField){
        AdapterAccess6530 access=null;
        if ((iField <= -1) || ((m_sSessionID == null) || (m_sSessionID.length() <= 0)))
            return;
        try {
            access = (AdapterAccess6530)getAccessManager().getAccess(m_sSessionID);
            Point posScreen = ((Processor6530)access.getProcessor()).findFieldStartBlock (-1, iField);

            Point posBuffer = access.getProcessor().screenToBuffer(posScreen);
            access.getProcessor().setCursor(posBuffer.x, posBuffer.y);
        } catch(Exception e) {
            handleException(e);
        } finally {
            getAccessManager().putAccess(m_sSessionID, access);
        }
    }

    /**
     * Waits for a screen change and then reads the screen, using the complete screen only in
     * character mode with completion on. Returns null when no access exists for m_sSessionID or
     * when a step throws.
     */
    private EmulChar6530[][] createScreen(){
        AdapterAccess6530 access = null;
        EmulChar6530[][] s = null;
        try {
            access = (AdapterAccess6530) getAccessManager().getAccess(m_sSessionID);
            if (access != null){
                //wait for screen change first
                doWaitScreen(access);

                if((m_bComplete == true) && (access.isBlockMode() == false)) {
                    s = (EmulChar6530[][]) access.getCompleteScreen();
                } else {
                    s = (EmulChar6530[][]) access.getScreen();
                }
            }
        } catch(Exception e){
            handleException(e);
        } finally {
            getAccessManager().putAccess(m_sSessionID, access);
        }
        return s;
    }

    /**
     * Queries the access manager on every call instead of the stored snapshot, so the mode
     * reflects the session as it is now.
     */
    public boolean isBlockMode(){
        AdapterAccess6530 access= null;
        boolean isBlockMode = false;
        if((m_sSessionID == null) || (m_sSessionID.length() <= 0))
            return isBlockMode;
        try{
            access = (AdapterAccess6530) getAccessManager().getAccess(m_sSessionID);
            if (access != null){
                isBlockMode = access.isBlockMode();
            }
        } catch(Exception e) {
            handleException(e);
        } finally {
            getAccessManager().putAccess(m_sSessionID, access);
        }
        return isBlockMode;
    }


    /**
     * Same field update as the HTML adapter, without the field dump. Only fields whose posted text
     * differs from the trimmed stored text, minus its first character, are cleared and retyped.
     */
    public void setFieldsBlock(Map field2Data){
        AdapterAccess6530 access=null;
        if (field2Data == null)
            return;
        try {
            Set fields = field2Data.keySet();
            if (fields != null){
                access = (AdapterAccess6530)getAccessManager().getAccess(m_sSessionID);
                Iterator iterator = fields.iterator();
                while (iterator.hasNext()){
                    try {
                        Integer nField = (Integer) iterator.next();
                        String oldData = access.getDataFromField(nField).substring(1).trim();
                        String newData = (String)field2Data.get(nField);
                        if(!newData.equals(oldData)){
                            access.putDataToField("", nField);
                            Point posScreen = ((Processor6530)access.getProcessor()).findFieldStartBlock(-1, nField);
                            Point posBuffer = access.getProcessor().screenToBuffer(posScreen);
                            access.getProcessor().setCursor(posBuffer.x, posBuffer.y);
                            access.typeString(newData);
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
            getAccessManager().putAccess(m_sSessionID, access);
         }
    }

    //return the instance of the specific access manager
    protected AccessManagerA getAccessManager(){ return AccessManager6530.getInstance(); }

    //initialise screen capture for screen completion
    //to be used with blockmode
    public void setScreenCompletion(boolean bComplete){
        m_bComplete = bComplete;
    }

    private EmulChar6530[][] getCharacterScreen() {
        return m_screen;
    }

    // Escapes characters that would otherwise be read as HTML markup
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Returns a string containing the HTML of the screen: a pre block
     * in character mode, a table of fields in block mode. */
    public String getHTMLScreen() {
        // A non-empty cached page is returned as is. Only the connect action in run clears the
        // cache, so other actions on the same instance get the page built earlier.
        if((m_sHTML != null) && (m_sHTML.length() > 0)){
            return m_sHTML;
        }

        m_sHTML = "";

        int rowNum = 0;
        int columnNum = 0;
        String lineSeparator = "\r\n";
        StringBuffer sb;
        EmulChar6530[][] characterScreen = getCharacterScreen();
        // A missing snapshot, for example after a null action, yields this text and is not cached.
        if (characterScreen == null) return "Session Closed\r\n";
        sb = new StringBuffer();

        if ( isBlockMode() == false ) {
            sb.append("<pre>");
            for ( rowNum = 0; rowNum < characterScreen.length; rowNum++ ){

                for ( columnNum = 0; columnNum <
                                characterScreen[rowNum].length; columnNum++ ) {
                    char tmpchar;
                    // Control characters below 32 are shown as spaces so they cannot break the
                    // markup.
                    if (characterScreen[rowNum][columnNum].charValue >= 32)
                        tmpchar = characterScreen[rowNum][columnNum].charValue;
                    else
                        tmpchar = 32;
                    sb.append(escapeHtml(String.valueOf(tmpchar)));
                }
                // Each row ends with a br tag carrying its row number, inside the pre block.
                sb.append("<br number=\"").append(rowNum).append("\">");
            }
            sb.append("</pre>");
        }
        else{
            // fieldNum counts field starts across the whole screen, not per row. Starting at -1
            // makes the first field 0.
            int fieldNum = -1;
            int firstfield = -1;
            char t;


            sb.append("<table id=\"tablestuff\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">").append(lineSeparator);
            sb.append("<TBODY>").append(lineSeparator);

            for (rowNum = 0; rowNum < characterScreen.length; rowNum++){
                sb.append("<tr height=\"15\" number=\"").append(rowNum).append("\" bgcolor=\"#000080\">").append(lineSeparator);
                String inputType = "";
                byte curStyle = 0;

                for (columnNum = 0; columnNum < characterScreen[rowNum].length; columnNum++){
                    // A new cell starts at column 0 or where mark attribute bit 2 flags a field
                    // start. That character's video and data attributes set the cell's style and
                    // input type.
                    if (((characterScreen[rowNum][columnNum].getMarkAttribute() & 2) > 0)||(columnNum==0)) {
                        curStyle = characterScreen[rowNum][columnNum].getVideoAttribute();
                        inputType = getInputType(characterScreen[rowNum][columnNum].getVideoAttribute(), characterScreen[rowNum][columnNum].getDataAttribute());
                        if((characterScreen[rowNum][columnNum].getMarkAttribute() & 2) > 0){
                            ++fieldNum;
                        }
                        else if(inputType.compareTo("text")==0)
                            inputType = "readonly"; //no field starts here, so there is no field number to post to
                    }

                    //put characters into a field
                    StringBuffer lineSegment = new StringBuffer();
                    // Collects at least one character, then continues up to the next field-start
                    // mark or the row end. With starts at columns 10 and 20, the cell covers
                    // columns 10 to 19 and the loop exits with columnNum at 20.
                    do{
                        if (characterScreen[rowNum][columnNum].charValue >= 32)
                            t = characterScreen[rowNum][columnNum].charValue;
                        else
                            t = 32;

                        lineSegment.append(t);
                        columnNum++;
                    }
                    while((columnNum < characterScreen[rowNum].length) && ((characterScreen[rowNum][columnNum].getMarkAttribute() & 2) == 0));

                    // Steps back one so the outer loop's increment lands on the mark character; in
                    // the example, 20 becomes 19 and then 20 again.
                    columnNum--;

                    if(inputType.compareTo("text")==0) {
                        sb.append("<td colspan=\"").append(lineSegment.length()).append("\">");
                        // A segment made only of underscores is shown empty, so "_____" gives
                        // value "" while size and maxlength stay at the segment width.
                        String segment = lineSegment.toString().trim();
                        if(segment.matches("_+"))
                            segment = "";
                        // The onfocus handler stores the field number in the hidden focus_field
                        // input. run parses that value, and PerformKey passes it to setFocusBlock.
                        sb.append("<input ")
                          .append("onfocus=\"focus_field.value=").append(fieldNum).append("\" ")
                          .append("size=\"").append(lineSegment.length()).append("\" ")
                          .append("maxlength=\"").append(lineSegment.length()).append("\" ")
                          .append(getStyle(curStyle)).append(" ")
                          .append("name=\"field").append(fieldNum).append("\" ")
                          .append("value=\"").append(escapeHtml(segment)).append("\" ")
                          .append("type=\"text\">");
                        // firstfield records the first editable field on the screen.
                        if(firstfield==-1){
                            firstfield = fieldNum;
                            m_sHTML = m_sHTML.replaceFirst("document.frmScreen.PgDwn.focus()",
                                      "document.frmScreen.field"+ fieldNum +".focus()");
                        }
                    }
                    else if(inputType.compareTo("button")==0) {
                        sb.append("<td ").append(getStyle(curStyle)).append(" colspan=\"").append(lineSegment.length()).append("\">");
                    }
                    else{
                        sb.append("<td ").append(getStyle(curStyle)).append(" colspan=\"").append(lineSegment.length()).append("\">");
                        sb.append(escapeHtml(lineSegment.toString()));
                    }

                    sb.append("</td>");
                }
                sb.append("</tr>").append(lineSeparator);
            }
            // The closing row spans the width of row 0, so at least one row must exist.
            sb.append("<tr height=\"15\" bgcolor=\"#000080\">").append(lineSeparator);
            sb.append("<td ").append(getStyle((byte) 0)).append(" align=right colspan=\"").append(characterScreen[0].length).append("\">");
            sb.append("BLOCK").append(lineSeparator);
            sb.append("</td>");
            sb.append("</tr>").append(lineSeparator);

            sb.append("</TBODY>").append(lineSeparator);
            sb.append("</table>").append(lineSeparator);
            sb.append("<br>").append(lineSeparator);
            sb.append("<input name=\"focus_field\" type=\"hidden\">").append(lineSeparator);
        }

        m_sHTML = sb.toString();

        return m_sHTML;
    }

    /**
     * SessionID is read before the action so the session's config is available to getStyle and
     * capture. A missing or non-numeric focus_field stays -1. Connect replaces the session ID with
     * the new one. Screen, close and key require sessionExists; other actions on an existing
     * session do nothing.
     */
    public void run(HttpServletRequest request) {
        this.m_request = request;
        String action = m_request.getParameter("action");
        m_sSessionID = m_request.getParameter("SessionID");

        if(m_sSessionID != null){
            m_SessionConfig = getAccessManager().getConfig(m_sSessionID);
        }

        try {
            int focus_field=-1;
            try {
                focus_field = Integer.parseInt(m_request.getParameter("focus_field"));
            } catch (Exception exp) {
            }
            if(action == null) {
                m_screen = null;
            }
            else if(action.equalsIgnoreCase("connect")) {
                String target = m_request.getParameter("Host");
                String port = m_request.getParameter("Port");
                m_sHTML = null;
                m_sSessionID = PerformConnect(target, port);
                m_screen = this.createScreen();
                //from here and on, get the config instead of calling getAccessManager().getConfig()
                m_SessionConfig = getAccessManager().getConfig(m_sSessionID);
            }
            //check and see if sesionID exists in AccessManager
            else if(sessionExists(m_sSessionID)) {
                if(action.equalsIgnoreCase("screen")) {
                    if(m_sSessionID != null)
                        m_screen = this.createScreen();
                }
                else if(action.equalsIgnoreCase("close")){
                    PerformClose(m_sSessionID);
                }
                else if(action.equalsIgnoreCase("key")) {
                    PerformKey(m_request.getParameter("keyInput"), m_request.getParameter("typing"), focus_field);
                    m_screen = this.createScreen();
                }
            }
            else{
                createErrorMessage("Connection does not exist or has been closed");
            }

            // With capturing on, the non-empty request parameters and the rendered page, wrapped
            // in html and body tags, are written to the session's capture. Rendering here also
            // fills the page cache.
            if((m_SessionConfig != null) && (m_SessionConfig.Capturing == true)){
                String newLine = "\r\n";
                String debug = "Request Received:\r\n";
                Enumeration enum1 = m_request.getParameterNames();
                while (enum1.hasMoreElements()) {
                    try{
                        String key = (String) enum1.nextElement();
                        String value = m_request.getParameter(key);
                        if ((value != null) && (value.length() > 0))
                            debug = debug + key + " = " + value + newLine;
                    }
                    catch (Exception exp) {
                    }
                }
                capture(m_sSessionID, debug, "html");
                capture(m_sSessionID, "<html>"+ newLine +"<head>"+ newLine +"<title>Cail Java 6530</title>"+ newLine +"</head>"+ newLine + "<body>", "html");
                capture(m_sSessionID, this.getHTMLScreen(), "html");
                capture(m_sSessionID, newLine + "</body>"+ newLine +"</html>", "html");
            }
        }
        catch(Exception e) {
           handleException(e);
        }
    }

    // Attempt connection to host/port and return cail access port
    private String PerformConnect(String host, String port) {
        String result = null;

        try {
            result = createConnection(host, Integer.parseInt(port));
        } catch(Exception ex) {
            handleException(ex);
        }
        if(result == null)
            result = "Error";
        else{
            //set watchdog for autodisconnection
            //after the client has disconnected
            setTimeout(300000);
        }

        return result;
    }

    private void PerformClose(String sessionID){
        if (sessionID != null)
            removeSession(sessionID);
    }

    /**
     * In block mode, every key first writes all posted field values and moves focus if a field was
     * given. In character mode, only the enter key types the posted text first. The key itself is
     * always sent.
     */
    private void PerformKey(String Key, String stringToType, int focus_field) {
        if (Key == null)
            return;

        if (isBlockMode() == true){
            setFieldsBlock(getFieldsInfoBlock());
            if (focus_field > -1){
                setFocusBlock(focus_field);
            }
        } else if (Key.equalsIgnoreCase("enter")) {
            if(stringToType != null)
                typeString(m_sSessionID, stringToType);
        }

        doKey(m_sSessionID, Key);
        
    }

    /**
     * Collects parameters whose names start with "field" in any case, keyed by the number after
     * it. "field3" maps to 3, while "fieldX" and a bare "field" fail to parse and are skipped.
     * "focus_field" does not start with "field", so it is never included.
     */
    private HashMap getFieldsInfoBlock(){
        HashMap hmp = new HashMap();
        try {
            Enumeration enum1 = m_request.getParameterNames();
            while (enum1.hasMoreElements()) {
                String key = (String) enum1.nextElement();
                if(key.toLowerCase().indexOf("field") == 0){
                    try{
                        hmp.put(new Integer(key.substring("field".length())), m_request.getParameter(key));
                    }
                    catch (Exception exp) {
                    }
                }
            }
        } catch(Exception e) {
           handleException(e);
        }
        return hmp;
    }

    // Return text representation of input field type
    private String getInputType(byte fgcolour, byte attr) {
        //disable some fields that can't be typed into.

        int i =  fgcolour;
        int j =  attr;
        if     ( i == 25 ) return "button";
        else { if ( 0 == (j & 32) ) return "text";
               else return "readonly";
        }

    }

    /**
     * Looks up the configured colour strings for this video attribute, using column 2 for
     * foreground and column 1 for background. Each channel becomes two hex digits from its high
     * and low nibbles, so red 200 becomes "C8". The result is an inline style such as
     * style="color:#C8FF00; background:#000080". m_SessionConfig must be set, and attr indexes the
     * table directly.
     */
    private String getStyle(byte attr) {

        final String STYLEPRE = "style=";
        final String QUOTES = "\"";
        final String COLOUR = "color";
        final String BACKGROUND = "background";

        int foreground = 2;
        int background = 1;
        String fgcol = m_SessionConfig.getColours().m_arrAttr[attr][foreground];
        String bgcol = m_SessionConfig.getColours().m_arrAttr[attr][background];

        Color fgColour = ColourPaletteA.stringToColor(fgcol);
        Color bgColour = ColourPaletteA.stringToColor(bgcol);

        fgcol = new StringBuffer()
         .append(Integer.toHexString(fgColour.getRed()/16))
         .append(Integer.toHexString(fgColour.getRed()%16))
         .append(Integer.toHexString(fgColour.getGreen()/16))
         .append(Integer.toHexString(fgColour.getGreen()%16))
         .append(Integer.toHexString(fgColour.getBlue()/16))
         .append(Integer.toHexString(fgColour.getBlue()%16))
         .toString().toUpperCase();

        bgcol = new StringBuffer()
          .append(Integer.toHexString(bgColour.getRed()/16))
          .append(Integer.toHexString(bgColour.getRed()%16))
          .append(Integer.toHexString(bgColour.getGreen()/16))
          .append(Integer.toHexString(bgColour.getGreen()%16))
          .append(Integer.toHexString(bgColour.getBlue()/16))
          .append(Integer.toHexString(bgColour.getBlue()%16))
          .toString().toUpperCase();

        return STYLEPRE + QUOTES  + COLOUR + ":#" + fgcol + "; " + BACKGROUND + ":#" + bgcol + QUOTES ;

    }

    /**
     * After a connect, this holds the new session ID or "Error".
     */
    public String getSessionID() {
        return this.m_sSessionID ;
    }
}
