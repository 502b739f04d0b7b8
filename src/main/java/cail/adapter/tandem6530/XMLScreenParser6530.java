/*
 * Converts a two-dimensional grid of EmulChar6530 cells into a DOM document whose root "screen"
 * element records rows, cols and a type, with one "row" element per screen row. parseToChars
 * writes one "char" element per cell with its video attribute and a cursor flag, while
 * parseToFields groups each row's cells into "field" elements. getInputType maps a field's
 * attributes to "button", "text" or "readonly". Both parsers return null on any exception; an
 * empty screen array, for example, fails on screen[0].
 */
package cail.adapter.tandem6530;

import cail.adapter.XMLScreenParserA;
import cail.emulator.tandem6530.EmulChar6530;

import java.awt.Point;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Screen parser for Tandem T6530 terminal emulation.
It converts a 2-dimensional array of EmulChar6530 elements to a W3C DOM XML Document.
*/
public class XMLScreenParser6530 extends XMLScreenParserA {

	/**
	 * Converts the screen character by character to an XML Document.
	 * @param  screen		2-dim EmulChar array to parse
	 * @param  cursor		cursor position on the screen, may be null
	 * @return 	the DOM Document, or null on failure
	 */
	public Document parseToChars( EmulChar6530[][] screen, Point cursor ) {
		Document result = null;
		try {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    result = db.newDocument();

			Element main = result.createElement( "screen" );
			main.setAttribute(	"rows",	Integer.toString( screen.length ) );
			main.setAttribute(	"cols",	Integer.toString( screen[0].length ) );
			main.setAttribute(	"type",	"chars" );
			result.appendChild( main );		// header always first node
			// With a null cursor both stay -1, which no array index equals, so no cell is flagged.
			int cursorcol = -1;
			int cursorrow = -1;
			if( cursor != null ) {
				cursorcol = cursor.x;
				cursorrow = cursor.y;
			}
			for( int j=0; j < screen.length; j++ ) {
				Element row = result.createElement( "row" );
				row.setAttribute( "numb", Integer.toString( j ) );
				for( int i=0; i < screen[j].length; i++ ) {
					Element col = result.createElement( "char" );
					row.appendChild( col );
					col.setAttribute( "attr1", Byte.toString( screen[j][i].getVideoAttribute() ) );
					if( j == cursorrow && i == cursorcol ) {
						col.setAttribute( "cursor", "yes" );
					}
					char chr;
					// Values below the space character become a space, so each cell contributes
					// exactly one printable character.
					if( screen[j][i].charValue >= ' ' ) chr = screen[j][i].charValue;
					else chr = ' ';
					col.appendChild( result.createCDATASection( ""+chr ) );
				}
				main.appendChild( row );
			}
		} catch( Exception e ) {
			result = null;
		}
		return result;
	}

	/**
	 * Converts the screen field by field to an XML Document.
	 * @param  screen		2-dim EmulChar array to parse
	 * @return 	the DOM Document, or null on failure
	 */
	public Document parseToFields( EmulChar6530[][] screen ) {
		Document result = null;
		try {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    result = db.newDocument();

			Element main = result.createElement( "screen" );
			main.setAttribute( "rows",					Integer.toString( screen.length ) );
			main.setAttribute( "cols",					Integer.toString( screen[0].length ) );
			main.setAttribute( "type",					"fields" );
			result.appendChild( main );		// header always first node
			Element fieldval = null;
			CDATASection CDATAfieldval = null;
			int fieldcnt = 0;
			for( int j=0; j < screen.length; j++ ) {
				Element row = result.createElement( "row" );
				row.setAttribute( "numb", Integer.toString( j ) );
				main.appendChild( row );
				for( int i=0; i < screen[j].length; i++ ) {
					// Bit 2 of the mark attribute opens a new field; before that, the previous
					// field's length is taken from the text it has gathered so far.
					if( (screen[j][i].getMarkAttribute() & 2) > 0 ) {	// start field mark?
						if( fieldval != null && CDATAfieldval != null ) {	// not first field & data
							fieldval.setAttribute( "length", Integer.toString(  CDATAfieldval.getLength() ) );
						}
						fieldval = result.createElement( "field" );
						// Only marked fields are counted, from 0 across the whole screen; fields
						// opened at a row start get -1 instead.
						fieldval.setAttribute( "numb",				Integer.toString( fieldcnt++ ) );
						fieldval.setAttribute( "row",					Integer.toString( j ) );
						fieldval.setAttribute( "col",					Integer.toString( i ) );
						fieldval.setAttribute( "attr2",				Byte.toString( screen[j][i].getDataAttribute() ) );
						fieldval.setAttribute( "attr3",				Byte.toString( screen[j][i].getExtAttribute() ) );
						fieldval.setAttribute( "inputtype",		getInputType( screen[j][i].getVideoAttribute(),  screen[j][i].getDataAttribute() ) );
						fieldval.setAttribute( "length",			"0" );
						row.appendChild( fieldval );
						CDATAfieldval = result.createCDATASection( "" );
						fieldval.appendChild( CDATAfieldval );
					} else {
						// An unmarked first cell opens an unnumbered field, so text ahead of a
						// row's first mark is kept. For example, a row marked only at column 10
						// yields field -1 covering columns 0 to 9 with length 10, then a numbered
						// field from column 10.
						if( i == 0 ) {	// write (empty) field at first character
							fieldval = result.createElement( "field" );
							fieldval.setAttribute( "numb",				"-1" );
							fieldval.setAttribute( "row",					Integer.toString( j ) );
							fieldval.setAttribute( "col",					"0" );
							fieldval.setAttribute( "attr1",				Byte.toString( screen[j][i].getVideoAttribute() ) );
							fieldval.setAttribute( "attr2",				Byte.toString( screen[j][i].getDataAttribute() ) );
							fieldval.setAttribute( "attr3",				Byte.toString( screen[j][i].getExtAttribute() ) );
							fieldval.setAttribute( "inputtype",		getInputType( screen[j][i].getVideoAttribute(),  screen[j][i].getDataAttribute() ) );
					 		fieldval.setAttribute( "length",			"0" );
							row.appendChild( fieldval );
							CDATAfieldval = result.createCDATASection( "" );
							fieldval.appendChild( CDATAfieldval );
						}
					}
					// Bit 1 copies the cell's video attribute onto the current field; if several
					// cells in a field carry it, the last one wins.
					if( (screen[j][i].getMarkAttribute() & 1) > 0 ) { // marked character carries the field's video attribute
						fieldval.setAttribute( "attr1",	Byte.toString( screen[j][i].getVideoAttribute() ) );
					}
					char chr;
					if( screen[j][i].charValue >= ' ' ) chr = screen[j][i].charValue;
					else chr = ' ';
					String tmp = chr + "";
					if( CDATAfieldval != null ) CDATAfieldval.appendData( tmp );
				}
				// Closes the row's last field: its length is fixed and both references are
				// cleared, so a field never spans two rows and the next row always starts at
				// column 0 with a fresh field.
				if( fieldval != null && CDATAfieldval != null ) {
					fieldval.setAttribute( "length",	Integer.toString(  CDATAfieldval.getLength() ) );
					fieldval = null;
					CDATAfieldval = null;
				}
			}
		} catch( Exception e ) {
			result = null;
		}
		return result;
	}

	private String getInputType( byte videoAttr, byte dataAttr ) {
		String inputtype;
		// Widening the bytes to int sign-extends them, but the 0x20 test below reads the same bit
		// either way.
		int videoAttribute = videoAttr;
		int dataAttribute  = dataAttr;
		if( videoAttribute == 25 ) { //0x19 button
			inputtype = "button";
		} else {
			// Video attribute 25 takes precedence; otherwise bit 0x20 of the data attribute
			// decides, so 0x24 gives "readonly" and 0x04 gives "text".
			if( (dataAttribute & 0x20) == 0 ) {
				inputtype = "text";
			} else {
				inputtype = "readonly";
			}
		}
		return inputtype;
	}
}
