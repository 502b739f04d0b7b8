/*
 * Maintains CAILLIST.txt and its companion files in a fixed base directory. Manage=true returns
 * the list, and MANFUNC selects one of several actions: read a file, write one in chunks
 * (SAVSTART, then SAVADD, ending with SAVDone), update or add a list section, or delete a section
 * with its files. performTask is synchronized, so one instance handles requests one at a time,
 * keeping chunk appends and the replacement of m_ini in order. File names taken from requests go
 * through resolveInBase, which rejects any path that resolves outside the base directory.
 */
package cail.net.servlet;

import cail.utility.IniFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RWebServlet extends HttpServlet {

	/**
	 * Every file name from a request, and the list file itself, is resolved against this
	 * directory.
	 */
	private String m_basedirectory = "C:\\Program Files\\ReflectionServer\\jakarta-tomcat\\webapps\\rweb\\";

	private String m_deploydirectory = "C:\\Program Files\\ReflectionServer\\ReflectionData\\deploy";

	private String m_datadirectory = "C:\\Program Files\\ReflectionServer\\jakarta-tomcat\\webapps\\sample\\";

	private String m_sRealPath = "";

	/**
	 * Replaced by a fresh parse each time a request reads or edits a file, so it holds whatever
	 * file was parsed last.
	 */
	private IniFile m_ini = null;

	public void init(ServletConfig config) throws ServletException {
		m_sRealPath = config.getServletContext().getRealPath("/");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public synchronized void performTask(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Manage=true is checked first, so it takes precedence over any MANFUNC value.
		if ("true".equals(req.getParameter("Manage"))) {
			String sPath = m_basedirectory + "CAILLIST.txt";
			String sContent = loadFile(sPath);
			m_ini = new IniFile(sPath);
			sendBackString(resp, sContent);
			return;
		}

		String sFunction = req.getParameter("MANFUNC");
		if ("detail".equals(sFunction)) {
			String sFile = req.getParameter("File");
			String sPath = resolveInBase(sFile);
			if (sPath == null) {
				sendBackString(resp, "Invalid file");
				return;
			}
			String sContent = loadFile(sPath);
			m_ini = new IniFile(sPath);
			sendBackString(resp, sContent);
			return;
		} else if ("SAVSTART".equals(sFunction)) {
			String sFile = req.getParameter("File");
			String sPath = resolveInBase(sFile);
			if (sPath == null) {
				sendBackString(resp, "Invalid file");
				return;
			}
			String sContent = req.getParameter("content");
			sContent = sContent.replaceAll("\u00a9&", "\r\n");
			saveFile(sPath, sContent);
			sendBackString(resp, "Next");
			return;
		} else if ("SAVADD".equals(sFunction) | "SAVDone".equals(sFunction)) {
			String sFile = req.getParameter("File");
			String sPath = resolveInBase(sFile);
			if (sPath == null) {
				sendBackString(resp, "Invalid file");
				return;
			}
			String sContent = req.getParameter("content");
			// The existing content comes from loadFile, which may add a line separator at its end
			// before the new chunk is appended.
			String sBuffer = loadFile(sPath);
			sContent = sContent.replaceAll("\u00a9&", "\r\n");
			saveFile(sPath, sBuffer + sContent);
			// Only SAVDone answers OK; SAVADD answers Next so the client sends the following
			// chunk.
			if ("SAVDone".equals(sFunction)) {
				sendBackString(resp, "OK");
				return;
			} else {
				sendBackString(resp, "Next");
			}
			return;
		} else if ("INIUpdate".equals(sFunction)) {
			// Sets SessionHost and SessionPort in the section named by SessionID and writes the
			// whole list back.
			String sSect = req.getParameter("SessionID");
			String sHost = req.getParameter("SessionHost");
			String sPort = req.getParameter("SessionPort");
			String sPath = m_basedirectory + "CAILLIST.txt";
			m_ini = new IniFile(sPath);
			m_ini.setField(sSect, "SessionHost", sHost);
			m_ini.setField(sSect, "SessionPort", sPort);
			m_ini.saveFile(sPath);
			sendBackString(resp, "OK");
			return;
		} else if ("NEWini".equals(sFunction)) {
			String sSource = req.getParameter("SessionHTML");
			String sIni = req.getParameter("SessionINI");
			String sName = req.getParameter("SessionNAME");
			String sSect = req.getParameter("SessionID");
			String sHost = req.getParameter("SessionHost");
			String sPort = req.getParameter("SessionPort");
			String sPath = m_basedirectory + "CAILLIST.txt";
			m_ini = new IniFile(sPath);
			// The source key is always the given name plus .html, the page this branch writes
			// below.
			m_ini.setField(sSect, "source", sName + ".html");
			m_ini.setField(sSect, "inifile", sIni);
			m_ini.setField(sSect, "name", sName);
			m_ini.setField(sSect, "port", sPort);
			m_ini.setField(sSect, "host", sHost);
			m_ini.saveFile(sPath);
			String sContent = loadFile(resolveInBase(sSource));
			if (sContent == null) {
				sendBackString(resp, "Invalid file");
				return;
			}
			// The first case-sensitive "<Param" tag, up to its closing '>', is replaced by a PARAM
			// element whose value is the fixed prefix plus the ini name. The result is saved as
			// name.html in the base directory; with no such tag, nothing is written but OK is
			// still returned.
			int nPos = sContent.indexOf("<Param");
			if (nPos > -1) {
				String sKey = sContent.substring(nPos, sContent.indexOf(">", nPos) + 1);
				String sValue = "<PARAM name=\"File\" \tvalue=\"C:/Program Files/ReflectionServer/jakarta-tomcat/webapps/rweb/";
				sContent = sContent.replace(sKey, sValue + sIni + "\">");
				saveFile(resolveInBase(sName + ".html"), sContent);
			}
			sendBackString(resp, "OK");
			return;
		} else if ("DELETE".equals(sFunction)) {
			String sSect = req.getParameter("SessionID");
			String sPath = m_basedirectory + "CAILLIST.txt";
			m_ini = new IniFile(sPath);
			String sHtml = resolveInBase(m_ini.getField(sSect, "source"));
			String sInitfile = resolveInBase(m_ini.getField(sSect, "inifile"));
			// remove the ini session
			String sBuffer = loadFile(sPath);
			String sIdent = "[" + sSect + "]";
			int nPos = sBuffer.indexOf(sIdent);
			if (nPos > -1) {
				// Section names are taken as "sect_" plus three digits: "sect_004" gives 4 and the
				// next header "[sect_005]", while 12 would give "[sect_012]".
				int nNext = Integer.parseInt(sSect.substring(5, 8));
				Integer NewVal = new Integer(nNext + 1);
				String sNextIdent = "[sect_";
				if (NewVal < 10)
					sNextIdent = sNextIdent + "00";
				else
					sNextIdent = sNextIdent + "0";
				sNextIdent = sNextIdent + NewVal.toString();
				sNextIdent = sNextIdent + "]";
				// still have sections?
				int nNextPos = sBuffer.indexOf(sNextIdent);
				String sForward = "";
				// With a following section, the text from this header up to one character before
				// the next header is removed.
				if (nNextPos > -1) {
					sForward = sBuffer.substring(nPos, nNextPos - 1);
					sBuffer = sBuffer.replace(sForward, "");
				} else {
				// was this the last section?

				if (nPos > 0) {
					// With no following section, the buffer is cut off one character before this
					// header; a lone section at the very start is refused instead.
					sBuffer = sBuffer.substring(0, nPos - 1);
				} else {
					sendBackString(resp, "Cannot remove last section");
					return;
				}
				}
				// now renumber the sections that follow
				int nDel = nNext;
				// Shifts each later header down by one: deleting sect_002 turns [sect_003] into
				// [sect_002], then [sect_004] into [sect_003], and stops at the first number not
				// found.
				while ((nPos = sBuffer.indexOf(sNextIdent)) > -1) {
					sBuffer = sBuffer.replace(sNextIdent, sIdent);
					sIdent = sNextIdent;
					nDel += 1;
					Integer NewVal1 = new Integer(nDel + 1);
					sNextIdent = "[sect_";
					if (NewVal1 < 10)
						sNextIdent = sNextIdent + "00";
					else
						sNextIdent = sNextIdent + "0";
					sNextIdent = sNextIdent + NewVal1.toString();
					sNextIdent = sNextIdent + "]";
				}
				saveFile(sPath, sBuffer);

				// now delete the files specified
				if (sHtml != null)
					(new File(sHtml)).delete();
				if (sInitfile != null)
					(new File(sInitfile)).delete();

			}
			sendBackString(resp, "OK");
			return;
		}
	}

	/**
	 * Both base and target are made canonical, which resolves ".." and links, and the target must
	 * begin with the base plus a separator. So "../conf/x", the base itself, and any IOException
	 * all yield null.
	 */
	private String resolveInBase(String sName) {
		if (sName == null)
			return null;
		try {
			File oBase = new File(m_basedirectory).getCanonicalFile();
			File oTarget = new File(oBase, sName).getCanonicalFile();
			String sBase = oBase.getPath();
			String sTarget = oTarget.getPath();
			String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
			if (sTarget.startsWith(sPrefix))
				return sTarget;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Reads in 1024-character chunks through FileReader, using the default charset; a missing or
	 * unreadable file gives null.
	 */
	public String loadFile(String sPath) {
		if (sPath == null)
			return null;

		String sContent = "";
		try {
			char[] ctrBuffer = new char[1024];
			int nLength = -1;
			FileReader fileReader = new FileReader(sPath);
			while (-1 < (nLength = fileReader.read(ctrBuffer, 0, 1024))) {
				String sBuffer = new String(ctrBuffer, 0, nLength);
				sContent = sContent + sBuffer;
			}
			fileReader.close();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException ex) {
			return null;
		}
		// Adds the system line separator unless its last occurrence starts two characters before
		// the end; for a two-character separator, that means the text already ends with it.
		if (sContent.lastIndexOf((System.getProperty("line.separator"))) != sContent.length() - 2)
			sContent = sContent + System.getProperty("line.separator");
		return sContent;
	}

	/**
	 * Overwrites the whole file, creating it if absent; a null path or an IOException returns
	 * false.
	 */
	public boolean saveFile(String sPath, String sContent) {
		if (sPath == null)
			return false;

		try {
			File oFile = new File(sPath);
			if (!oFile.exists()) {
				oFile.createNewFile();
			}

			FileWriter fileWriter = new FileWriter(oFile, false);
			fileWriter.write(sContent);
			fileWriter.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sets an HTML content type, writes the string and closes the writer; exceptions are
	 * swallowed.
	 */
	private void sendBackString(HttpServletResponse resp, String sBack) {
		try {
			resp.setContentType("text/html");
			PrintWriter out = resp.getWriter();
			if (out != null) {
				out.println(sBack);
				out.close();
			}
		} catch (Exception e) {
		}
	}

}
