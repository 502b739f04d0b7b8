package cail.adapter.tandem6530;

import cail.adapter.AccessManagerA;
import cail.adapter.XMLAdapterA;
import cail.adapter.XMLScreenParserA;
import cail.emulator.tandem6530.EmulChar6530;
import cail.emulator.tandem6530.Processor6530;

import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adapter that exposes 6530 terminal sessions as XML screen documents and gives access to the
 * processor's named file buffers; each call borrows the session's access object from the access
 * manager and hands it back afterwards.
 */
public class XMLAdapter6530 extends XMLAdapterA {

	private String m_XMLdump = "";
	private String m_HTMLdump = "";

	/**
	 * When true, a session that is not in block mode is rendered from the complete screen rather
	 * than the visible screen.
	 */
	private boolean m_bComplete = false;

	public XMLAdapter6530(String sCodeBase) {
		super("CailXMLAdapter6530", sCodeBase);
	}

	/**
	 * Moves the cursor to the start of block-mode field nField. A negative field index or an empty
	 * session id does nothing; the access object is returned even when the lookup throws.
	 */
	public void setFocusBlock(String sessID, int nField) {
		AdapterAccess6530 access = null;

		if (nField > -1) {
			if (sessID != null && sessID.length() > 0) {
				try {
					access = (AdapterAccess6530) getAccessManager().getAccess(sessID);

					Point pField = ((Processor6530)access.getProcessor()).findFieldStartBlock(-1, nField);
					Point pBuffer = access.getProcessor().screenToBuffer(pField);

					access.getProcessor().setCursor(pBuffer.x, pBuffer.y);
				}
				catch (Exception e) {
					handleException(e);
				}
				finally {
					getAccessManager().putAccess(sessID, access);
				}
			}
		}
	}
	/**
	 * Builds the screen document for a session and passes it to the parent's transformIntoPage; if
	 * the session id is empty or anything fails, there is no document and null is returned.
	 */
	public String createScreenDocument(String sessID) {
		Document doc = null;
		AdapterAccess6530 access = null;

		if (sessID != null && sessID.length() > 0) {
			try {
				// obtain 6530 access
				access = (AdapterAccess6530)getAccessManager().getAccess(sessID);

				if (access != null) {
					// wait for the buffer to be ready
					doWaitScreen(access);

					EmulChar6530[][] screen = null;

					// obtain the screen
					if (m_bComplete && !access.isBlockMode()) {
						screen = (EmulChar6530[][])access.getCompleteScreen();
					}
					else {
						// obtain the visible screen
						screen = (EmulChar6530[][])access.getScreen();
					}

					// parse it
					if (access.isBlockMode()) {
						// convert to XML document by parsing into field blocks
						doc = ((XMLScreenParser6530)getParser()).parseToFields(screen);
					}
					else {
						// convert to XML document
						doc = ((XMLScreenParser6530)getParser()).parseToChars(screen, access.getCursorPosScreen());

						// process to see if password expected (PASSWORD:)
						String sCheck = access.getScreenAsString().trim();
						// A screen shorter than "password:" makes substring throw, and that
						// exception is swallowed, so such screens simply get no password
						// attribute.
						try {
							// Only the last nine characters of the trimmed screen text are
							// compared, ignoring case, so a prompt anywhere other than the end is
							// not flagged.
							if ("password:".equalsIgnoreCase(sCheck.substring(sCheck.length() - ("password:").length()))) {
								doc.getDocumentElement().setAttribute("password", "yes");
							}
						}
						catch (Exception ex) {
						}
					}

					// add session attribute
					doc.getDocumentElement().setAttribute("sessID", sessID);

					// add transform attribute
					doc.getDocumentElement().setAttribute("transform", getConfig().Transform ? "on" : "off");

					// add file buffer attribute
					String sBuff = "empty";
					// A failed read of the lpt1 buffer leaves the "empty" default in place, so the
					// attribute is always present on the document.
					if (!((Processor6530)access.getProcessor()).isBufferEmpty("lpt1")) {
						try {
							sBuff = ((Processor6530)access.getProcessor()).getBufferAsString("lpt1");
						}
						catch (Exception ex) {
						}
					}
					// An empty buffer string would give an empty attribute, so it is also turned
					// into "empty".
					if (sBuff.length() < 1) {
						sBuff = "empty";
					}
					doc.getDocumentElement().setAttribute("filebuffer", sBuff);

					// add status line
					Element eStatLine = doc.createElement("statusline");
					// The status line is appended to the document's first child, which is assumed
					// to be the root element, and its text goes in CDATA so screen characters need
					// no escaping.
					doc.getFirstChild().appendChild(eStatLine);
					eStatLine.appendChild(doc.createCDATASection(access.getProcessor().getStatLineString()));
				}
			}
			catch (Exception e) {
				handleException(e);
				doc = null;
			}
			finally {
				// return 6530 access
				getAccessManager().putAccess(sessID, access);
			}
		}

		return (doc == null) ? null : transformIntoPage(doc);	// (NB! CALLS PARENT) this one returns (transformed) screen document
	}
	/**
	 * Creates the parser lazily on first use and keeps the same instance for later calls.
	 */
	protected XMLScreenParserA getParser() {
		try {
			if (m_parser == null) {
				m_parser = new XMLScreenParser6530();
			}
		}
		catch (Exception e) {
			handleException(e);
		}

		return m_parser;
	}
	/**
	 * Returns false for an empty session id or when the lookup fails; the finally block returns
	 * the access object on both paths.
	 */
	public boolean isBlockMode(String sessID) {
		AdapterAccess6530 access = null;
		boolean isBlock = false;

		if (sessID != null && sessID.length() > 0) {
			try {
				access = (AdapterAccess6530) getAccessManager().getAccess(sessID);

				isBlock = access.isBlockMode();
				return isBlock;
			}
			catch (Exception e) {
				handleException(e);
			}
			finally {
				getAccessManager().putAccess(sessID, access);
			}
		}

		return isBlock;
	}
	/**
	 * Writes the values in mapContent into block-mode fields; keys must be Integer field numbers
	 * and values Strings. A field is cleared and retyped only when its value differs from the
	 * current field text, taken without its first character and trimmed.
	 */
	public void setFieldsBlock(String sessID, Map mapContent) {
		AdapterAccess6530 access = null;
		Iterator iter;
		Set keys;
		Integer key;
		String sValOld, sValNew;

		if (sessID != null && sessID.length() > 0) {
			if (mapContent != null) {
				try {
					keys = mapContent.keySet();
					if (keys != null) {
						access = (AdapterAccess6530) getAccessManager().getAccess(sessID);

// capture the current field contents
sValOld = "setFieldsBlock:\r\n";
// Records up to 99 field values for capture; the first field that throws ends the scan by pushing
// k past the loop limit.
for (int k = 1; k<100; k++) {
	try {
		sValOld += "Field" + k + "='" + access.getDataFromField(k) + "'; ";
	}
	catch (Exception ex) {
		k = 101;
	}
}
access.capture(sValOld, "html");

						// write content out field-by-field
						iter = keys.iterator();
						while (iter.hasNext()) {
							// Each field is handled on its own, so a bad key, a null value or a
							// failing field skips only that entry.
							try {
								key = (Integer) iter.next();
								sValOld = access.getDataFromField(key).substring(1).trim();
								sValNew = (String) mapContent.get(key);

								// A null new value throws here and the entry is skipped.
								if (!sValNew.equals(sValOld)) {
									// clear the field
									access.putDataToField("", key);

									// now set cursor pos
									Point pField = ((Processor6530)access.getProcessor()).findFieldStartBlock(-1, key);
									Point pBuffer = access.getProcessor().screenToBuffer(pField);

									access.capture(key.toString() + ":" + sValOld + ":" + sValNew + ", " + pBuffer.toString(), "html");
									access.getProcessor().setCursor(pBuffer.x, pBuffer.y);

									// and type content out at cursor position
									access.typeString(sValNew);
								}
							}
							catch (Exception ex1) {
								handleException(ex1);
							}
						}
					}
				}
				catch (Exception e) {
					handleException(e);
				}
				finally {
					getAccessManager().putAccess(sessID, access);
				}
			}
		}
	}
	protected AccessManagerA getAccessManager() {
		return AccessManager6530.getInstance();
	}
	/**
	 * Unlike the guarded methods, these buffer accessors do not check the session id; the access
	 * object is handed back in finally, also when the buffer call throws.
	 */
	public String getFileInBufferAsString(String sessID, String sBuffer) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);
		try {
			return ((Processor6530)access.getProcessor()).getBufferAsString(sBuffer);
		}
		finally {
			getAccessManager().putAccess(sessID, access);
		}
	}
	public byte[] getFileInBufferAsByteArray(String sessID, String sBuffer) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);
		try {
			return ((Processor6530)access.getProcessor()).getBufferAsByteArray(sBuffer);
		}
		finally {
			getAccessManager().putAccess(sessID, access);
		}
	}
	/**
	 * Writes a buffer to sTargetName with the platform default encoding. Any failure returns
	 * false; the writer is closed in any case.
	 */
	public boolean getFileInBufferAsFile(String sessID, String sBuffer, String sTargetName) {
		File flBuffer;
		FileWriter fwBuffer = null;
		String sBuff;


		try {
			flBuffer = new File(sTargetName);
			fwBuffer = new FileWriter(flBuffer);

			sBuff = getFileInBufferAsString(sessID, sBuffer);
			fwBuffer.write(sBuff.toCharArray());

			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			try {
				if (fwBuffer != null)
					fwBuffer.close();
			}
			catch (Exception e) {
			}
		}
	}
	public Vector getFilesInBufferAsStrings(String sessID, String sBuffer) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);
		try {
			return ((Processor6530)access.getProcessor()).getCompleteBufferAsStrings(sBuffer);
		}
		finally {
			getAccessManager().putAccess(sessID, access);
		}
	}
	public void clearBuffer(String sessID, String sBuffer) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);

		try {
			((Processor6530)access.getProcessor()).removeBuffer(sBuffer);
		}
		finally {
			getAccessManager().putAccess(sessID, access);
		}
	}
	public boolean isBufferEmpty(String sessID, String sBuffer) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);
		try {
			return ((Processor6530)access.getProcessor()).isBufferEmpty(sBuffer);
		}
		finally {
			getAccessManager().putAccess(sessID, access);
		}
	}
	public boolean isBufferReady(String sessID, String sBuffer) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);
		try {
			return ((Processor6530)access.getProcessor()).isBufferReady(sBuffer);
		}
		finally {
			getAccessManager().putAccess(sessID, access);
		}
	}
	public void removeBuffer(String sessID, String sBuffer) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);

		try {
			((Processor6530)access.getProcessor()).removeBuffer(sBuffer);
		}
		finally {
			getAccessManager().putAccess(sessID, access);
		}
	}
	/**
	 * The screen dump file is set on the session's processor, but the XML and HTML dump names are
	 * stored on this adapter and so are shared by every session.
	 */
	public void setDump(String sessID, String dumpFile, String dumpHTMLFile, String dumpXML) {
		AdapterAccess6530 access = (AdapterAccess6530) getAccessManager().getAccess(sessID);

		// dump screens to file
		((Processor6530)access.getProcessor()).m_dumpFile = dumpFile;

		// dump XMLs to file
		m_XMLdump = dumpXML;

		// dump HTMLs to file
		m_HTMLdump = dumpHTMLFile;

		getAccessManager().putAccess(sessID, access);
	}
	/**
	 * Appends a timestamped entry to sFile. Returns false for a missing file name, empty content
	 * or a write error. Date parts are not zero-padded, so 9:05:03 is written as "9:5:3".
	 */
	private boolean fileDump(String sFile, String sContent) {
		boolean bRet = true;
		GregorianCalendar calGreg = null;
		FileWriter writer = null;
		String sDT = "";

		if (sFile != null && sFile.length() != 0) {
			if (sContent != null && sContent.length() != 0) {
				// create date-time string
				calGreg = new GregorianCalendar();
				sDT += calGreg.get(GregorianCalendar.YEAR);
				sDT += "/";
				// Calendar months start at zero, so 1 is added to give January as 1.
				sDT += (calGreg.get(GregorianCalendar.MONTH) + 1);
				sDT += "/";
				sDT += calGreg.get(GregorianCalendar.DAY_OF_MONTH);
				sDT += " ";
				sDT += calGreg.get(GregorianCalendar.HOUR_OF_DAY);
				sDT += ":";
				sDT += calGreg.get(GregorianCalendar.MINUTE);
				sDT += ":";
				sDT += calGreg.get(GregorianCalendar.SECOND);

				try {
					// open the file for append
					writer = new FileWriter(sFile, true);

					// writer screen string content into file
					writer.write(sDT + "\r\n" + sContent + "\r\n" + "\r\n");

					// close file handle
					writer.close();
				}
				catch (IOException ex) {
					bRet = false;
				}
			}
			else {
				bRet = false;
			}
		}
		else {
			bRet = false;
		}

		return bRet;
	}
	/**
	 * The access object is returned only if it was obtained, so a failed lookup does not put a
	 * null back.
	 */
	public void setFileWriting(String sessID, boolean bWrite, String sFile) {
		AdapterAccess6530 access = null;

		try {
			access = (AdapterAccess6530)getAccessManager().getAccess(sessID);
			((Processor6530)access.getProcessor()).setFileWriting(bWrite, sFile);
		}
		catch (Exception e) {
			handleException(e);
		}
		finally {
			if (access != null) {
				getAccessManager().putAccess(sessID, access);
			}
		}
	}
	public void setBinaryDecoding(String sessID, boolean bState) {
		AdapterAccess6530 access = null;

		try {
			access = (AdapterAccess6530)getAccessManager().getAccess(sessID);
			access.getProcessor().getConfig().RawDataDevice = bState;
		}
		catch (Exception e) {
			handleException(e);
		}
		finally {
			if (access != null) {
				getAccessManager().putAccess(sessID, access);
			}
		}
	}

	/**
	 * Applies to later createScreenDocument calls for every session served by this adapter.
	 */
	public void setScreenCompletion(boolean bComp) {
		m_bComplete = bComp;
	}
}
