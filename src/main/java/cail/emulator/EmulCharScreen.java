package cail.emulator;

import java.util.Vector;

/**
 * Screen lines kept as EmulCharA arrays in a Vector; each row's array may be a different length.
 */
public class EmulCharScreen {
	private Vector m_vLines = null;
	private ProcessorA m_processor = null;

	public EmulCharScreen(ProcessorA proc) {
		m_processor = proc;
		m_vLines = new Vector();
	}
	public int size() {
		return m_vLines.size();
	}
	public Object elementAt(int index) {
		return m_vLines.elementAt(index);
	}
	public void addElement(EmulCharA[] elementToAdd) {
		m_vLines.addElement(elementToAdd);
	}
	public void insertElementAt(EmulCharA[] elementToAdd, int index) {
		m_vLines.insertElementAt(elementToAdd, index);
	}
	public void removeElementAt(int index) {
		m_vLines.removeElementAt(index);
	}
	public Vector getAsVector() {
		return m_vLines;
	}
	public void clear() {
		if (m_vLines != null) {
			m_vLines.removeAllElements();
		}
	}
	/**
	 * Rebuilds the lines at width nWidth. The row count is at least the current line count, but
	 * never more than MaxPages*nSize. When rows are dropped, the oldest ones go first. For
	 * example, with 30 lines, nSize 24 and MaxPages 1, lines 6..29 are kept and the cursor moves
	 * up by 6.
	 */
	public void resizeScr(int nSize, int nWidth) {
		// build new screenview accord. to new scr size and width;
		// cursor is moved up by the number of dropped rows

		try {
			Vector vNew = new Vector();
			EmulCharA[] lr = null;
			EmulCharA[] eca = null;
			int nRowCount = nSize;
			int nOldRow0 = 0;

			// Max # of rows depends on config and cannot exceed certain limit
			// If lines count is already bigger than # of linesthat we want,
			// nSize will be overridden with old line count.
			// Also, # of lines must not be higher than # of lines set in
			// config's multiplier (size of screen * page multiplier).
			nRowCount = (size() > nRowCount?size():nRowCount);
			nRowCount = (nRowCount > (m_processor.getConfig().MaxPages*nSize)?(m_processor.getConfig().MaxPages*nSize):nRowCount);

			nOldRow0 = (size()-nRowCount > 0?size()-nRowCount:0);

			for (int i=0; i<nRowCount; i++) {
				lr = null;
				eca = null;

				// When no rows are dropped, old row i is copied to row i; otherwise the last
				// nRowCount old rows are copied. Missing rows stay as fresh lines filled with
				// 0x00.
				if (nRowCount >= size() && i < size()) eca = (EmulCharA[])elementAt(i);
				else if (nRowCount < size()) eca = (EmulCharA[])elementAt(size()-nRowCount+i);

				lr = m_processor.createNewLine(nWidth, (byte)0x00);

				for (int j=0; j<lr.length; j++) {
					if (eca == null) {
					}
					else if (j < eca.length) lr[j] = eca[j];
				}

				vNew.addElement(lr);
			}

			// erase old lines
			clear();

			// new lines vector replaces the old one
			m_vLines = vNew;
			vNew = null;

			// move cursor on screen resize
			if (nOldRow0 > 0) m_processor.setCursor(m_processor.getCursorPos().x, m_processor.getCursorPos().y - nOldRow0);
		}
		catch (Exception e) {
			handleException(e);
		}
	}
	private void handleException(Exception e) {
		m_processor.handleException(e);
	}
	public EmulCharA getEmulChar(int xPos, int yPos) {
		EmulCharA ec = null;
		EmulCharA[] ecLine = null;

		try {
			// The column is checked against the configured MaxColumns and again against the row's
			// own length.
			if ((xPos > -1) && (xPos < m_processor.getConfig().MaxColumns)
						&& (yPos > -1) && (yPos < size())) {
				ecLine = (EmulCharA[])elementAt(yPos);

				if (ecLine != null) {
					if (xPos < ecLine.length) ec = ecLine[xPos];
				}
			}
		}
		catch (Exception e) {
			handleException(e);
		}

		return ec;
	}
	/**
	 * The result array is sized from the first row's width and has linesCount slots; slots past
	 * the end of the screen stay as created. Returns null when startLine is at or beyond size().
	 */
	public EmulCharA[][] getLines(int startLine, int linesCount) {
		EmulCharA[][] eLines = null;		//result

		try {
			for (int i=startLine; (i < startLine+linesCount) && (i < size()); i++) {
				EmulCharA[] ecLine = (EmulCharA[])elementAt(i);

				if (eLines == null) eLines = m_processor.createNewLineArray(linesCount, ecLine.length);

				eLines[i-startLine] = ecLine;
			}
		}
		catch (Exception e) {
			handleException(e);
		}

		return eLines;
	}
	public EmulCharA[][] getLines(int startLine) {
		return getLines(startLine, size() - startLine);
	}
}
