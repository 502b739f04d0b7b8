/*
 * Renders a 6530 terminal screen, held as a grid of EmulChar6530 cells, as an HTML form page whose
 * buttons set the hidden action and keyInput values and then call a checkandsubmit script
 * function. parseToChars draws the grid as fixed-width text inside a pre block and adds one free
 * typing box. parseToFields splits each row into fields at cells whose mark attribute ANDed with 2
 * is nonzero, and emits editable inputs or styled text cells for those fields. Both pages share
 * the F1–F16 and shifted function key rows, the hidden action, sessID and keyInput inputs, and the
 * sessionID value. getInputType and getStyle turn a field's attribute bytes into its input kind
 * and colours, and escapeHtml is applied to screen text before it is written into markup.
 */
package cail.adapter.tandem6530;

import cail.emulator.tandem6530.EmulChar6530;

import java.awt.Point;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class HTMLScreenParser6530 {
	
	/**
	 * Written into the hidden sessID input of both pages at build time, so it must be set before
	 * either parse method is called for the post to carry it.
	 */
	public String sessionID = "";

	/**
	 * Builds the character view page: the head, the form with its typing box, the two function key
	 * rows, then the grid, and finally the trailer buttons. Any exception while writing the grid
	 * or the trailer is swallowed and the text built so far is returned, so a null grid yields a
	 * page that ends just after the opening pre tag.
	 */
	public String parseToChars(EmulChar6530[][] ecs, Point ptCursor) {
		
		int cursorRow = -1;
		int cursorCol = -1;
		
		String LINE_SEPARATOR = "\r\n";
		StringBuffer buffer = new StringBuffer(); 
		buffer.append("<html>").append(LINE_SEPARATOR);
		buffer.append("<head>").append(LINE_SEPARATOR);
		buffer.append("<meta content=\"text/html; charset=windows-1255\" HTTP-EQUIV=\"Content-Type\">").append(LINE_SEPARATOR);
		buffer.append("<title>Cail Java 6530</title>").append(LINE_SEPARATOR);
		buffer.append("</head>").append(LINE_SEPARATOR);
		
		buffer.append("<script language=\"JavaScript\" type=\"text/javascript\" src=\"key.js\"></script>").append(LINE_SEPARATOR);

		buffer.append("<body style=\"background:#FFFFFF\" onload=\"document.frmScreen.typing.focus()\" onkeyDown=\"javascript:doSomeThing()\">").append(LINE_SEPARATOR);

		buffer.append("<form method=\"post\" name=\"frmScreen\">").append(LINE_SEPARATOR);
		buffer.append("<input value=\"key\" name=\"action\" type=\"hidden\">").append(LINE_SEPARATOR);
		buffer.append("<input value=\"" + sessionID + "\" name=\"sessID\" type=\"hidden\">").append(LINE_SEPARATOR);
		buffer.append("<input value=\"Enter\" name=\"keyInput\" type=\"hidden\">").append(LINE_SEPARATOR);
		// The only place to type in this view, since the screen itself is plain text; it takes
		// focus on load.
		buffer.append("<input size=\"80\" name=\"typing\" type=\"text\">").append(LINE_SEPARATOR);
		buffer.append("<input type=\"button\" value=\"Enter\" onclick=\"action.value='key';keyInput.value='Enter';checkandsubmit();\" />").append(LINE_SEPARATOR);
		buffer.append("&nbsp;").append(LINE_SEPARATOR);
		
		buffer.append("<table cellpadding=\"0\" cellspacing=\"0\">").append(LINE_SEPARATOR);
		buffer.append("<tr>").append(LINE_SEPARATOR);
		// i runs from 1 to 16, giving buttons F1 to F16; each sets keyInput to its own label
		// before submitting, so the post carries 'F1' through 'F16'.
		for (int i = 1; i < 17; i++) {			
			buffer.append("<td><input type=\"button\" value=\"F");
			buffer.append( i );
			buffer.append("\" onclick=\"action.value='key';keyInput.value='F");
			buffer.append( i );
			buffer.append("';checkandsubmit();\" style=\"WIDTH: 40\"></td>").append(LINE_SEPARATOR);			
		}// for
		buffer.append("<td>&nbsp;</td>").append(LINE_SEPARATOR);
		buffer.append("<td><input type=\"button\" value=\"PgUp\" onclick=\"action.value='key';keyInput.value='Page_Up';checkandsubmit();\" style=\"WIDTH: 40\"></td>").append(LINE_SEPARATOR);			
		buffer.append("</tr>").append(LINE_SEPARATOR);

		buffer.append("<tr>").append(LINE_SEPARATOR);
		// Shifted row: the label is SF plus the number, but the posted key name is Shift+F plus
		// the number, so SF3 posts 'Shift+F3'.
		for (int i = 1; i < 17; i++) {			
			buffer.append("<td><input type=\"button\" value=\"SF");
			buffer.append( i );
			buffer.append("\" onclick=\"action.value='key';keyInput.value='Shift+F");
			buffer.append( i );
			buffer.append("';checkandsubmit();\" style=\"WIDTH: 40\"></td>").append(LINE_SEPARATOR);			
		}// for
		buffer.append("<td>&nbsp;</td>").append(LINE_SEPARATOR);
		buffer.append("<td><input tabindex='0' type=\"button\" value=\"PgDwn\" onclick=\"action.value='key';keyInput.value='Page_Down';checkandsubmit();\" style=\"WIDTH: 40\"></td>").append(LINE_SEPARATOR);			
		
		buffer.append("</tr>").append(LINE_SEPARATOR);
		buffer.append("</table>").append(LINE_SEPARATOR);

		buffer.append("<pre>").append(LINE_SEPARATOR);

		char cCh = ' ';
		
		try {
	
			if (ptCursor != null) {
				cursorRow = ptCursor.x;
				cursorCol = ptCursor.y;
			}// if
	
			for (int r = 0; r < ecs.length; r++) {
	
				for (int c = 0; c < ecs[r].length; c++) {
					cCh = ' ';
					// Cells below space, control codes and NUL included, show as a blank so every
					// row keeps its exact column width inside the pre block.
					if (ecs[r][c].charValue >= ' ') {
						cCh = ecs[r][c].charValue;
					}//if
	
					buffer.append(escapeHtml(String.valueOf(cCh)));
	
				}// for c
				// No line separator follows, so rows inside pre are split only by these br tags,
				// each tagged with its row index.
				buffer.append("<br number=\"" + r + "\">");
			}//for r
			buffer.append("</pre>").append(LINE_SEPARATOR);
	
			// Status text under the screen; this view writes CONV where the field view writes
			// BLOCK.
			buffer.append("                                                                  CONV          <br>").append(LINE_SEPARATOR);
			buffer.append("<input type=\"button\" value=\"Refresh\" onclick=\"action.value='screen';checkandsubmit();\">").append(LINE_SEPARATOR);
			buffer.append("<input type=\"button\" value=\"Close\" onclick=\"action.value='close';checkandsubmit();\">").append(LINE_SEPARATOR);
			buffer.append("&nbsp;").append(LINE_SEPARATOR);
			
			buffer.append("</form>").append(LINE_SEPARATOR);
	
			buffer.append("<div align=\"center\"></div>").append(LINE_SEPARATOR);
	
			buffer.append("<script language=\"JavaScript\">\r\ndocument.onhelp = stopEvent;\r\n</script>").append(LINE_SEPARATOR);
			buffer.append("</body>").append(LINE_SEPARATOR);
			buffer.append("</html>").append(LINE_SEPARATOR);
	
		} catch (Exception e) { }
		
		return buffer.toString();
	}

	/**
	 * Builds the field view: one table row per screen row and one cell per field, with colspan
	 * equal to the field's width in characters so columns line up under the fixed-width font.
	 * Fields are numbered from 0 in screen order but take a number only when they start at a
	 * marked cell; editable ones post as field plus that number. The first editable field becomes
	 * the onload focus target in place of PgDwn. Exceptions while walking the grid are swallowed
	 * and the closing part of the page is still written.
	 */
	public String parseToFields(EmulChar6530[][] ecs) {

		// Stays -1 until the first text field is written, so the onload focus target is rewritten
		// only once.
		int firstFieldIndex = -1;
		// Starts at -1 so the first marked cell opens field 0.
		int fieldIndex = -1;

		String inputType = "";
		
		String LINE_SEPARATOR = "\r\n";
		
		StringBuffer buffer = new StringBuffer(); 
		buffer.append("<html>").append(LINE_SEPARATOR);
		buffer.append("<head>").append(LINE_SEPARATOR);
		buffer.append("<meta content=\"text/html; charset=windows-1255\" HTTP-EQUIV=\"Content-Type\">").append(LINE_SEPARATOR);
		buffer.append("<title>Cail Java 6530</title>").append(LINE_SEPARATOR);
		buffer.append("</head>").append(LINE_SEPARATOR);
				
		buffer.append("<script language=\"JavaScript\" type=\"text/javascript\" src=\"key.js\"></script>");

		// PgDwn is the focus target only until a text field is written; the search at the first
		// text field replaces this call.
		buffer.append("<body onload=\"document.frmScreen.PgDwn.focus()\" topmargin=\"0\" leftmargin=\"0\" bgcolor=\"white\" style=\"align:center\" onkeyDown=\"javascript:doSomeThing()\">").append(LINE_SEPARATOR);
		buffer.append("<style>").append(LINE_SEPARATOR);
		buffer.append("	BODY  { FONT-FAMILY: Courier New;FONT-SIZE: 10pt;}").append(LINE_SEPARATOR);
		buffer.append("	TD	{FONT-FAMILY: Courier New;FONT-SIZE: 10pt;}").append(LINE_SEPARATOR);
		buffer.append("	INPUT {FONT-FAMILY: Courier New;FONT-SIZE: 10pt;}").append(LINE_SEPARATOR);
		buffer.append("</style>").append(LINE_SEPARATOR);

		buffer.append("<form method=\"post\" name=\"frmScreen\">").append(LINE_SEPARATOR);

		buffer.append("<table cellpadding=\"0\" cellspacing=\"0\">").append(LINE_SEPARATOR);
		buffer.append("<tr>").append(LINE_SEPARATOR);

		for (int i = 1; i < 17; i++) {			
			buffer.append("<td><input type=\"button\" value=\"F");
			buffer.append( i );
			buffer.append("\" onclick=\"action.value='key';keyInput.value='F");
			buffer.append( i );
			buffer.append("';checkandsubmit();\" style=\"WIDTH: 40\"></td>");			
		}// for
		buffer.append("<td>&nbsp;</td>");
		buffer.append("<td><input type=\"button\" value=\"PgUp\" onclick=\"action.value='key';keyInput.value='Page_Up';checkandsubmit();\" style=\"WIDTH: 40\"></td>");			
		
		buffer.append("\r\n</tr>").append(LINE_SEPARATOR);
		buffer.append("<tr>").append(LINE_SEPARATOR);

		for (int i = 1; i < 17; i++) {			
			buffer.append("<td><input type=\"button\" value=\"SF");
			buffer.append( i );
			buffer.append("\" onclick=\"action.value='key';keyInput.value='Shift+F");
			buffer.append( i );
			buffer.append("';checkandsubmit();\" style=\"WIDTH: 40\"></td>");			
		}// for
		buffer.append("<td>&nbsp;</td>");
		buffer.append("<td><input tabindex='0' type=\"button\" value=\"PgDwn\" onclick=\"action.value='key';keyInput.value='Page_Down';checkandsubmit();\" style=\"WIDTH: 40\"></td>");			
		buffer.append("</tr>").append(LINE_SEPARATOR);

		buffer.append("</table>").append(LINE_SEPARATOR);

		buffer.append("<table id=\"tablestuff\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">").append(LINE_SEPARATOR);
		buffer.append("<TBODY>").append(LINE_SEPARATOR);
		
		try {
			for (int r = 0; r < ecs.length; r++) {

				buffer.append("<tr height=\"15\" number=\"" + r + "\" bgcolor=\"#000080\">").append(LINE_SEPARATOR);

				// data is reset before every field.
				String data = "";
				byte vAttr = 0;
				
				for (int c = 0; c < ecs[r].length; c++) {

					// mark bit 2 starts a new field
					if (((ecs[r][c].getMarkAttribute() & 2) > 0) || (c == 0)) {

						// Column 0 always opens a field, so text before a row's first marked cell
						// still gets its own attributes and cell.
						vAttr  = ecs[r][c].getVideoAttribute();

						inputType = getInputType(ecs[r][c].getVideoAttribute(), ecs[r][c].getDataAttribute());

						// Only marked starts consume a number; a row whose first mark is at column
						// 10 gives columns 0–9 no number, and the field at column 10 takes the
						// next one.
						if (((ecs[r][c].getMarkAttribute() & 2) > 0)) {
							fieldIndex++;
						} else if (inputType.compareTo("text") == 0) {
							// A row's first cell that starts no field has no field number to post to.
							inputType = "readonly";
						}// if
					}// if

					data = "";
				
					// collect the characters up to the start of the next field
					do {
						if(ecs[r][c].charValue >= ' ') {
							data = data + ecs[r][c].charValue;
						} else {
							data = data + ' ';
						}// if
						
						c++;
					} while ((c < ecs[r].length) && !(((ecs[r][c].getMarkAttribute() & 2) > 0)));

					// The inner loop stops on the next marked cell or past the row end; stepping
					// back one lets the outer c++ land exactly on that marked cell so it opens the
					// next field. With marks at 0 and 5, cells 0–4 are collected, c stops at 5,
					// becomes 4, and the for step returns it to 5.
					c--;

					if (inputType.compareTo("text") == 0) {
						
						// colspan, size and maxlength all use the untrimmed cell count, so a
						// 5-cell field gives colspan 5 and a 5-character input.
						buffer.append("<td colspan=\"" + data.length() + "\">");
							String value = data.trim();

							// A value made only of underscores is offered as empty; '  ___ ' trims
							// to '___' and becomes ''.
							if (value.matches("_+")) {
								value = "";
							}//if
							
							// onfocus copies this field's number into focus_field so the post
							// tells which field held focus.
							buffer.append("<input onfocus=\"focus_field.value=" + fieldIndex + "\" size=\"" + data.length() + "\" maxlength=\"" + data.length() + "\" " + getStyle(vAttr) + " name=\"field" + fieldIndex + "\" value=\"" + escapeHtml(value) + "\" type=\"text\">");

							if(firstFieldIndex == -1) {
								firstFieldIndex = fieldIndex;
								
								// Searches the head already built for the onload placeholder and
								// swaps in this field's name; if the text is not found the page is
								// left unchanged.
								final int doc = buffer.indexOf("document.frmScreen.PgDwn.focus()");

								if(doc > -1) {
									buffer.replace(doc, (doc + "document.frmScreen.PgDwn.focus()".length()), "document.frmScreen.field" + fieldIndex + ".focus()");	
								}// if
							}//if
							
					} else if (inputType.compareTo("button") == 0) {
						
						// A button-kind field gets an empty styled cell of the field's width, so
						// its characters are not shown.
						buffer.append("<td " + getStyle(vAttr) + " colspan=\"" + data.length() + "\">");

					} else if (inputType.compareTo("readonly") == 0) {
	
						buffer.append("<td " + getStyle(vAttr) + " colspan=\"" + data.length() + "\">");
						buffer.append(escapeHtml(data));
					} else {
						buffer.append("<td " + getStyle(vAttr) + " colspan=\"" + data.length() + "\">");
						buffer.append(escapeHtml(data));
					}// if
					
					buffer.append("</td>");

				}// for c
				buffer.append("</tr>").append(LINE_SEPARATOR);

			} // for each row
			
		} catch (Exception e) {
		}

		buffer.append("</TBODY>").append(LINE_SEPARATOR);
		
		// The BLOCK status text follows the closing table tag on the same line.
		buffer.append("</table>                                                                  BLOCK         <br>").append(LINE_SEPARATOR);

		buffer.append("<input value=\"key\" name=\"action\" type=\"hidden\">");
		buffer.append("<input value=\"" + sessionID + "\" name=\"sessID\" type=\"hidden\">");
		buffer.append("<input value=\"enter\" name=\"keyInput\" type=\"hidden\">");
		// Starts empty and is filled only through a text input's onfocus handler.
		buffer.append("<input name=\"focus_field\" type=\"hidden\">");
		buffer.append("<input type=\"button\" value=\"Enter\" onclick=\"action.value='key';keyInput.value='Enter';checkandsubmit();\">");
		buffer.append("<br>");
		buffer.append("<input type=\"button\" value=\"Refresh\" onclick=\"action.value='screen';checkandsubmit();\">");
		buffer.append("<input type=\"button\" value=\"Close\" onclick=\"action.value='close';checkandsubmit();\">");
		buffer.append("<br>");
		buffer.append("<input value=\"empty\" name=\"lpt1\" type=\"hidden\">");

		buffer.append("</form>").append(LINE_SEPARATOR);

		buffer.append("<script language=\"JavaScript\">\r\ndocument.onhelp = stopEvent;\r\n</script>");

		buffer.append("</body>").append(LINE_SEPARATOR);
		buffer.append("</html>").append(LINE_SEPARATOR);

		return buffer.toString();

	}// parseToFields

	// Escapes characters that have a meaning in HTML text and attribute values
	private static String escapeHtml(String text) {
		// Both quote kinds are replaced, so the result fits inside double-quoted attributes such
		// as an input value as well as in text; a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(ch);
			}// switch
		}// for
		return escaped.toString();
	}// escapeHtml

	/**
	 * Video attribute 25 alone gives a button; otherwise the data attribute decides, with 32 clear
	 * giving an editable text field and 32 set giving readonly, so d=1 gives text and d=33 gives
	 * readonly.
	 */
	private String getInputType(byte vAttr, byte dAttr) {
		// A byte is signed, so attribute bytes from 128 to 255 arrive as -128 to -1. They
		// never match 25 and are decided by the data attribute bit alone.
		int v = vAttr;
		int d = dAttr;

		if (v == 25) {
			return "button";

		} else {

			if ((d & 32) == 0) {
				return "text"; // Input type
			} else {
				return "readonly";
			}//if

		}// else

	}// getInputType

	// Maps the video attribute to foreground and background colours;
	// the default is yellow foreground on navy blue background
	private String getStyle(int vAttr) {

		// The byte video attribute is widened to int on the call, so values from 128 to 255 arrive
		// negative and, like any value above 31, fall through to the final default, which matches
		// code 0. Codes 8–15 and 24–31 pair equal text and background colours, so cells with those
		// attributes show their text in the background colour.
		if (vAttr == 0) {
			return "style=\"color:#FFFF00; background:#000080\"";
		} else
		if (vAttr == 1) {
			return "style=\"color:#808000; background:#000080\"";
		} else
		if (vAttr == 2) {
			return "style=\"color:#FFFF00; background:#0000FF\"";
		} else
		if (vAttr == 3) {
			return "style=\"color:#808000; background:#0000FF\"";
		} else
		if (vAttr == 4) {
			return "style=\"color:#000080; background:#FFFF00\"";
		} else
		if (vAttr == 5) {
			return "style=\"color:#000080; background:#808000\"";
		} else
		if (vAttr == 6) {
			return "style=\"color:#000000; background:#FFFF00\"";
		} else
		if (vAttr == 7) {
			return "style=\"color:#0000FF; background:#808000\"";
		} else
		if (vAttr == 8) {
			return "style=\"color:#000080; background:#000080\"";
		} else
		if (vAttr == 9) {
			return "style=\"color:#000080; background:#000080\"";
		} else
		if (vAttr == 10) {
			return "style=\"color:#0000FF; background:#0000FF\"";
		} else
		if (vAttr == 11) {
			return "style=\"color:#0000FF; background:#0000FF\"";
		} else
		if (vAttr == 12) {
			return "style=\"color:#FFFF00; background:#FFFF00\"";
		} else
		if (vAttr == 13) {
			return "style=\"color:#808000; background:#808000\"";
		} else
		if (vAttr == 14) {
			return "style=\"color:#FFFF00; background:#FFFF00\"";
		} else
		if (vAttr == 15) {
			return "style=\"color:#808000; background:#808000\"";
		} else
		if (vAttr == 16) {
			return "style=\"color:#FF0000; background:#000000\"";
		} else
		if (vAttr == 17) {
			return "style=\"color:#800000; background:#000000\"";
		} else
		if (vAttr == 18) {
			return "style=\"color:#FF0000; background:#000000\"";
		} else
		if (vAttr == 19) {
			return "style=\"color:#800000; background:#000000\"";
		} else
		if (vAttr == 20) {
			return "style=\"color:#000000; background:#800000\"";
		} else
		if (vAttr == 21) {
			return "style=\"color:#000000; background:#800000\"";
		} else
		if (vAttr == 22) {
			return "style=\"color:#000000; background:#FF0000\"";
		} else
		if (vAttr == 23) {
			return "style=\"color:#000000; background:#FF0000\"";
		} else
		if (vAttr == 24) {
			return "style=\"color:#000000; background:#000000\"";
		} else
		if (vAttr == 25) {
			return "style=\"color:#000000; background:#000000\"";
		} else
		if (vAttr == 26) {
			return "style=\"color:#000000; background:#000000\"";
		} else
		if (vAttr == 27) {
			return "style=\"color:#000000; background:#000000\"";
		} else
		if (vAttr == 28) {
			return "style=\"color:#800000; background:#800000\"";
		} else
		if (vAttr == 29) {
			return "style=\"color:#800000; background:#800000\"";
		} else
		if (vAttr == 30) {
			return "style=\"color:#FF0000; background:#FF0000\"";
		} else
		if (vAttr == 31) {
			return "style=\"color:#FF0000; background:#FF0000\"";
		}// if
		
		return "style=\"color:#FFFF00; background:#000080\"";
	}// getStyle

	/**
	 * Returns the whole text of the file named by pageName, read through FileReader with the
	 * platform default charset. A missing file or read error ends reading and returns what was
	 * gathered so far, which is empty if opening failed.
	 */
	public String getBasePage() {
		
		String pageName = "";
		
		if (pageName == null) { return ""; }

		String lineTotal = "";
		String buffer = "";

		int bytesRead = -1;
		int charsPerRead = 1024;
		char[] chFileBuffer = new char[charsPerRead];

		try {

			FileReader fr = new FileReader(pageName);

			do {
				// Reads up to 1024 chars per call; read returns -1 only at end of file, which ends
				// the loop, while any other count is appended.
				bytesRead = fr.read(chFileBuffer, 0, charsPerRead); // number of chars read
				if (-1 < bytesRead) {
					buffer = new String(chFileBuffer, 0, bytesRead);
					lineTotal = lineTotal + buffer;
				}// if
			} while (bytesRead > -1);

			fr.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}// try

		return (lineTotal);
	}// getBasePage

}// HTMLScreenParser6530
