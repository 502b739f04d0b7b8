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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Adapter for Tandem T6530 terminal emulation that renders the screen as an XML document.
*/
public class XMLAdapter6530 extends XMLAdapterA{

	private String        	m_XMLdump 		= "";
	private String        	m_HTMLdump 		= "";
	private boolean        	m_bComplete 	= false;

	/**
	 * One adapter instance is shared across sessions; the dump file names and the completion flag
	 * are per adapter, not per session.
	 */
	public XMLAdapter6530( String codeBase ) {
		super( "CailXMLAdapter6530", codeBase );
	}

	public void setFocusBlock( String key, int fieldNumb ) {
		AdapterAccess6530 access = null;
		// A negative field number or an empty key leaves the cursor where it is.
		if( fieldNumb > -1 && key != null && key.length() > 0 ) {
			try {
				access = (AdapterAccess6530)getAccessManager().getAccess( key );
				// The field start comes back in screen coordinates and must be converted to buffer
				// coordinates before setCursor.
				Point offset = ((Processor6530)access.getProcessor()).findFieldStartBlock( -1, fieldNumb );
				Point wanted = access.getProcessor().screenToBuffer( offset );
				access.getProcessor().setCursor( wanted.x, wanted.y );
			} catch( Exception e ) {
				handleException( e );
			} finally {
				getAccessManager().putAccess( key, access );
			}
		}
	}

	/**
	 * Creates the XML Document containing the screen of the session and transforms it into a page.
	 * @param   key the current client session key
	 * @return  the transformed page
	 */
	public String createScreenDocument( String key ) {
		Document doc = null;
		AdapterAccess6530 access = null;
		if( key != null && key.length() > 0 ) {
			try {
				access = (AdapterAccess6530)getAccessManager().getAccess( key );
				if( access != null ) {
					doWaitScreen( access );
					EmulChar6530[][] screen = null;
					// The complete screen is used only in character mode; in block mode the active
					// screen is always parsed, whatever setScreenCompletion set.
					if( m_bComplete && ! access.isBlockMode() ) {
						screen = (EmulChar6530[][])access.getCompleteScreen();
					} else screen = (EmulChar6530[][])access.getScreen(); // returns currently active screen
					if( access.isBlockMode() ) {
						doc = ((XMLScreenParser6530)getParser()).parseToFields( screen );
					} else {
						doc = ((XMLScreenParser6530)getParser()).parseToChars( screen, access.getCursorPosScreen() );
						// Find prompter
						String prompter = access.getScreenAsString().trim();
						try {
							// Compares only the trailing characters, ignoring case, so a line such
							// as "Enter password:" also marks the page as a password prompt.
							if( "password:".equalsIgnoreCase( prompter.substring( prompter.length() - "password:".length() ) ) ) {
								doc.getDocumentElement().setAttribute( "password", "yes" );
							}
						} catch( Exception e ) { // substring throws when the screen text is shorter than the prompt
						}
					}
					// If parsing failed, doc is null here; the exception is reported below and no
					// page is made.
					doc.getDocumentElement().setAttribute( "sessID", key );
					doc.getDocumentElement().setAttribute( "transform",		getConfig().Transform? "on": "off" );
					// The attribute is never empty: "empty" stands for both an empty lpt1 buffer
					// and a failed or zero-length read.
					String fileInBuf = "empty";
					if( ! ((Processor6530)access.getProcessor()).isBufferEmpty( "lpt1" ) ) {
						try {
							fileInBuf = ((Processor6530)access.getProcessor()).getBufferAsString( "lpt1" );
						} catch( Exception e ) {
						}
					}
					if( fileInBuf.length() < 1 ) fileInBuf = "empty";
					doc.getDocumentElement().setAttribute( "filebuffer",		fileInBuf );
					// Append element containing status line
					Element statLine = doc.createElement( "statusline" );
					// The first child is the screen element, because both parse methods append it
					// to the document before anything else.
					doc.getFirstChild().appendChild( statLine );
					statLine.appendChild( doc.createCDATASection( access.getProcessor().getStatLineString() ) );
				}
			} catch( Exception e ) {
				handleException( e );
				doc = null;
			} finally {
				// The access is always handed back, even when null or after a failure, so that
				// every getAccess is paired with a putAccess.
				getAccessManager().putAccess( key, access );
			}
		}
		// No document, no page: the caller takes null as a failed request.
		return ( doc == null )? null: transformIntoPage( doc );
	}

	/**
	 * Instantiates the parser that transforms the screen into XML.
	 * @return the parser
	 */
	protected XMLScreenParserA getParser() {
		try {
			if( m_parser == null ) {
				m_parser = new XMLScreenParser6530();
			}
		} catch( Exception e ) {
			handleException( e );
		}
		return m_parser;
	}

	/** Checks whether the program is in blockmode NOW
	*/
	public boolean  isBlockMode( String key ) {
    AdapterAccess6530  access = null;
		boolean result = false;
		if( key != null && key.length() > 0 ) {
			try {
				access = (AdapterAccess6530)getAccessManager().getAccess( key );
				// Returning inside try still runs the finally block, so the access is handed back
				// before the result leaves.
				return access.isBlockMode();
			} catch( Exception e ) {
				handleException( e );
			} finally {
				getAccessManager().putAccess( key, access );
			}
		}
		return result;
	}

	/** Puts the values of the supplied map, keyed by field number, into the fields
	 * whose current content differs.
	 * Should only be called in blockmode.
	 * Use the isBlockMode() method to find out if the app is in blockmode.
	 */
	public void setFieldsBlock( String key, Map map ) {
		AdapterAccess6530 access = null;
		if( key != null && key.length() > 0 && map != null ) {
			try {
				Set keySet = map.keySet();
				if( keySet != null ) {
					access = (AdapterAccess6530)getAccessManager().getAccess( key );
					String oldcontent = "setFieldsBlock:\r\n";
					// Reads fields 1 to 99 for the capture log; the first field that throws ends
					// the loop by pushing i past the bound.
					for( int i = 1; i < 100; i++ ) {
						try {
							oldcontent += "Field"+i+"='"+(access.getDataFromField( i ))+"'; ";
						} catch( Exception e ) {
							i = 101;// get out of it
						}
					}
					access.capture( oldcontent, "html" );
					for( Iterator it = keySet.iterator(); it.hasNext();  ) {
						try {
							Integer fieldnr = (Integer)it.next();
							// The first character of the stored field data is skipped before
							// comparing with the wanted value.
							String content = (access.getDataFromField( fieldnr )).substring( 1 ).trim();
							String wanted = (String)map.get( fieldnr );
							// Only fields whose trimmed content differs are rewritten, so
							// unchanged fields are not retyped.
							if( ! wanted.equals( content ) ) {
								// The field is cleared first so typing the new value does not mix
								// with the old content.
								access.putDataToField( "", fieldnr );
								Point offset = ((Processor6530)access.getProcessor()).findFieldStartBlock( -1, fieldnr );
								Point bufferPos = access.getProcessor().screenToBuffer( offset );
								String debug = fieldnr.toString()+":"+content+":"+wanted+", "+bufferPos.toString();
								access.capture( debug, "html" );
								access.getProcessor().setCursor( bufferPos.x, bufferPos.y );
								access.typeString( wanted );
							}
						} catch( Exception e ) {
							handleException( e );
						}
					}
				}
			} catch( Exception e ) {
				handleException( e );
			} finally {
				getAccessManager().putAccess( key, access );
			}
		}
	}

	protected AccessManagerA getAccessManager() {
		return AccessManager6530.getInstance();
	}

	/**
	 * These buffer helpers do no null checks; an unknown key fails on the access. The access is
	 * handed back in a finally block, also when the buffer call throws.
	 */
	public String getFileInBufferAsString( String key, String bufferName ) {
		AdapterAccess6530  access = (AdapterAccess6530)getAccessManager().getAccess( key );
		try {
			return ((Processor6530)access.getProcessor()).getBufferAsString( bufferName );
		} finally {
			getAccessManager().putAccess( key, access );
		}
	}

	public byte[] getFileInBufferAsByteArray( String key, String bufferName )   {
		AdapterAccess6530  access = (AdapterAccess6530)getAccessManager().getAccess( key );
		try {
			return ((Processor6530)access.getProcessor()).getBufferAsByteArray( bufferName );
		} finally {
			getAccessManager().putAccess( key, access );
		}
	}

	/** Writes the contents of the named Buffer to a file.
	* @return OK.
	* @param key the session key
	* @param bufferName usually "lpt1"
	* @param filename the name of the file.
	*/
	public boolean getFileInBufferAsFile( String key, String bufferName, String filename ) {
    boolean result = true;
  	try {
  	  // The file is overwritten, not appended; any failure, including an unknown key, yields
  	  // false.
  	  FileWriter writer = new FileWriter( new File( filename ) );
	    try {
	      writer.write( getFileInBufferAsString( key, bufferName ).toCharArray() );
	    } finally {
	      writer.close();
	    }
	  } catch( Exception e ) {
    	result = false;
    }
    return result;
  }

	public Vector getFilesInBufferAsStrings( String key, String bufferName ) {
		AdapterAccess6530  access = (AdapterAccess6530)getAccessManager().getAccess( key );
		try {
			return ((Processor6530)access.getProcessor()).getCompleteBufferAsStrings( bufferName );
		} finally {
			getAccessManager().putAccess( key, access );
		}
	}

	public void clearBuffer( String key, String bufferName ) {
		AdapterAccess6530  access = (AdapterAccess6530)getAccessManager().getAccess( key );
		try {
			((Processor6530)access.getProcessor()).removeBuffer( bufferName );
		} finally {
			getAccessManager().putAccess( key, access );
		}
	}

	public boolean isBufferEmpty( String key, String bufferName ) {
		AdapterAccess6530  access = (AdapterAccess6530)getAccessManager().getAccess( key );
		try {
			return ((Processor6530)access.getProcessor()).isBufferEmpty( bufferName );
		} finally {
			getAccessManager().putAccess( key, access );
		}
	}

	public boolean isBufferReady( String key, String bufferName ) {
		AdapterAccess6530  access = (AdapterAccess6530)getAccessManager().getAccess( key );
		try {
			return ((Processor6530)access.getProcessor()).isBufferReady( bufferName );
		} finally {
			getAccessManager().putAccess( key, access );
		}
	}

	public void removeBuffer( String key, String bufferName ) {
		AdapterAccess6530  access = (AdapterAccess6530)getAccessManager().getAccess( key );
		try {
			((Processor6530)access.getProcessor()).removeBuffer( bufferName );
		} finally {
			getAccessManager().putAccess( key, access );
		}
  }

	/**
	* Sets the processor's dump file and the HTML and XML dump file names.
	*/
	public void setDump( String key, String dumpFilename, String htmlDumpFilename, String xmlDumpFilename ) {
		AdapterAccess6530 access = null;
		access = (AdapterAccess6530)getAccessManager().getAccess( key );
		((Processor6530)access.getProcessor()).m_dumpFile		= dumpFilename;
		m_XMLdump	= xmlDumpFilename;
		m_HTMLdump	= htmlDumpFilename;
		getAccessManager().putAccess( key, access );
	}

	/**
	 * Appends one timestamped entry; nothing is written and false is returned when the name or the
	 * content is empty.
	 */
	private boolean fileDump( String filename, String content ) {
		if( filename == null || filename.length() == 0 ) return false;
		if( content == null || content.length() == 0 ) return false;
		GregorianCalendar gc = new GregorianCalendar();
   	String datetime = ""+gc.get( Calendar.YEAR );
		datetime = datetime + "/";
		// Calendar months start at 0, so 1 is added; fields are not zero padded, e.g. 2024/3/5
		// 9:7:4.
		datetime = datetime + ( gc.get( Calendar.MONTH ) + 1 );
		datetime = datetime + "/";
		datetime = datetime + gc.get( Calendar.DAY_OF_MONTH );
		datetime = datetime + " ";
		datetime = datetime + gc.get( Calendar.HOUR_OF_DAY );
		datetime = datetime + ":";
		datetime = datetime+ gc.get( Calendar.MINUTE );
		datetime = datetime+ ":";
		datetime = datetime+ gc.get( Calendar.SECOND );
		datetime += "\r\n"+content+"\r\n\r\n";
		try {
	  	FileWriter w1 = new FileWriter( filename, true ); // true => append
	 		w1.write( datetime );
	  	w1.close();
	  } catch( IOException e ) {
			return false;
		}
		return true;
	}

	/**
	 * Sets file writing of the processor.
	 * @param key the session key
	 * @param bypassPrinting passed to the processor's setFileWriting
	 * @param printerName passed to the processor's setFileWriting
	 */
	public void setFileWriting( String key, boolean bypassPrinting, String printerName ) {
		AdapterAccess6530 access = null;
		try {
    	access = (AdapterAccess6530)getAccessManager().getAccess( key );
			((Processor6530)access.getProcessor()).setFileWriting( bypassPrinting, printerName );
		} catch( Exception e ) {
			handleException( e );
		} finally {
			// The access is handed back only if it was obtained, unlike the other setters.
			if( access != null ) {
        getAccessManager().putAccess( key, access );
			}
		}
	}

	/**
	 * Sets whether data read from attached devices is treated as raw data.
	 * @param key the session key
	 * @param decodeBinary stored as the processor's RawDataDevice setting
	 */
	public void setBinaryDecoding( String key, boolean decodeBinary ) {
		AdapterAccess6530 access = null;
		try {
    	access = (AdapterAccess6530)getAccessManager().getAccess( key );
			access.getProcessor().getConfig().RawDataDevice = decodeBinary;
		} catch( Exception e ) {
			handleException( e );
		} finally {
			if( access != null ) {
        getAccessManager().putAccess( key, access );
			}
		}
	}

	public void setScreenCompletion( boolean cmp ) {
		m_bComplete = cmp;
	}
}
