package cail.net.servlet;

import cail.adapter.tandem6530.HTMLAdapter6530;
import cail.utility.MessageLogging;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>Web based terminal emulation using Tandem 6530 interfaces
 */
public class HTMLAdapter6530Servlet extends HttpServlet {

	private static boolean m_bDebug = true;

	private static HTMLAdapter6530 m_adapt = null;

	private static String m_sRealPath = null;

	private synchronized HTMLAdapter6530 getAdapter() {
		try {
			if (m_adapt == null) {
				if (m_sRealPath == null) {
					m_sRealPath = System.getProperty("user.dir");
				}
				m_adapt = new HTMLAdapter6530(m_sRealPath);
				m_adapt.setDebug(m_bDebug);
				m_adapt.setScreenCompletion(true);
			}
		} catch (Exception e) {
			handleException(e);
		}
		return m_adapt;
	}

	public void init(ServletConfig config) throws ServletException {
		// Find out where we are...
		m_sRealPath = config.getServletContext().getRealPath("/");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public void performTask(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// Get information that is always needed.
		String sHostName = req.getParameter("Host");
		String sPort = req.getParameter("Port");

		/*** START DEBUG CODE ******************************/
		String sDebugInfo = "Request Received:\r\n";
		Enumeration eParameterNames = req.getParameterNames();
		while (eParameterNames.hasMoreElements()) {
			try {
				String sName = (String) eParameterNames.nextElement();
				String sValue = req.getParameter(sName);
				if (sValue != null && sValue.length() > 0) {
					sDebugInfo += sName + " = " + sValue + "\r\n";
				}
			} catch (Exception e) {
			}

		}
		/*** END DEBUG CODE ********************************/

		String sPage = null;
		try {
			// Get information that is always needed.
			String sAction = req.getParameter("action");
			String sSessionID = req.getParameter("sessID");
			getAdapter().capture(sSessionID, sDebugInfo, "html");
			try {
				String sCapture = req.getParameter("capturing");
				if (sCapture != null) {
					if (sCapture.compareToIgnoreCase("on") == 0) {
						getAdapter().setCapturing(sSessionID, true);
					} else {
						getAdapter().setCapturing(sSessionID, false);
					}
				}
			} catch (Exception e) {
				// error not significant
			}

			int nFocusIsOn = -1;
			try {
				nFocusIsOn = Integer.parseInt(req.getParameter("focus_field"));
			} catch (Exception eIgnore) {
			}

			if (sAction == null) {
				sPage = null;
			} else if (sAction.equalsIgnoreCase("connect")) {
				sSessionID = PerformConnect(req.getParameter("Host"), req.getParameter("Port"));
				sPage = getAdapter().createScreenPage(sSessionID);
			} else {
				// All of these functions require an active connection.
				if (getAdapter().sessionExists(sSessionID)) {
					if (sAction.equalsIgnoreCase("screen")) {
						if (sSessionID != null) {
							sPage = getAdapter().createScreenPage(sSessionID);
						}
					} else if (sAction.equalsIgnoreCase("close")) {
						sPage = PerformClose(sSessionID);
					} else if (sAction.equalsIgnoreCase("key")) {
						PerformKey(sSessionID, req.getParameter("keyInput"), req.getParameter("typing"), req, nFocusIsOn);
						sPage = getAdapter().createScreenPage(sSessionID);
					}
				} else {
					sPage = getAdapter().createErrorMessage("Connection does not exist or has been closed");
				}
			}

			if (sPage != null) {
				getAdapter().capture(sSessionID, sPage, "html");
				sendBackString(resp, sPage);
				return;
			}
		} catch (Exception e) {
			handleException(e);
		}
		if (!resp.isCommitted()) {
			sendBackString(resp, getAdapter().createErrorMessage("Error processing request!"));
		}
	}

	private String PerformConnect(String sHostName, String sPort) {
		int nPort = 23;
		String sSessionID = null;
		try {
			nPort = Integer.parseInt(sPort);
			sSessionID = getAdapter().createConnection(sHostName, nPort);
		} catch (Exception e) {
			// an invalid port or a failed connection leaves no session
			handleException(e);
		}

		if (sSessionID == null)
			return "Error";

		// setting the timeout to 5 min is ok if we have a signon screen
		// and we have browser expired. We need to do a better job of cleanup
		// and maintaining the timeout by checking the sessionid sometime
		getAdapter().setTimeout(300000);
		return sSessionID;
	}

	// Close and remove session and free session memory.
	private String PerformClose(String sSessionID) {
		if (sSessionID != null) {
			getAdapter().removeSession(sSessionID);
			return "Connection has been closed";
		}
		return "";
	}

	// Make sure you get all the info from the parameters,
	// Send the key to the host for processing
	//
	private void PerformKey(String sSessionID, String sKey, String sTyping, HttpServletRequest req, int nFocusIndex) {

		if (sSessionID == null || sKey == null) {
			return;
		}
		if (getAdapter().isBlockMode(sSessionID)) {
			getAdapter().capture(sSessionID, "PerformKey:" + sKey + ", " + sTyping, "html");
			// get all relavant fields parameter info - block mode mapping
			getAdapter().setFieldsBlock(sSessionID, getFieldsInfoBlock(req, sSessionID));
			// get focus field
			if (nFocusIndex > -1) {
				getAdapter().setFocusBlock(sSessionID, nFocusIndex);
			}
		} else {
			if (sKey.equalsIgnoreCase("enter")) {
				// Need to fix the possible pyramiding of data entry under
				// certain circumstances.
				// - can easily occur with delay cursor at bottom right
				//
				//TAndem - A workaround.
				if (sTyping != null)
					getAdapter().typeString(sSessionID, sTyping);
			}
		}
		// Then hit the appropriate key.
		getAdapter().doKey(sSessionID, sKey);

		return;
	}

	private void handleException(Throwable e) {
		MessageLogging.exception(e);
	}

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

	private HashMap getFieldsInfoBlock(HttpServletRequest req, String sSessionID) {
		HashMap block = new HashMap();
		try {
			Enumeration eParameterNames = req.getParameterNames();

			String sDebugInfo = "getFieldsInfoBlock:\r\n";

			while (eParameterNames.hasMoreElements()) {
				String sName = (String) eParameterNames.nextElement();
				if (sName.toLowerCase().indexOf("field") == 0) {
					try {
						Integer field = new Integer(sName.substring("field".length()));
						String sValue = req.getParameter(sName);
						sDebugInfo += sName + ":" + sValue + "\r\n";
						block.put(field, sValue);
					} catch (Exception e) {
					}
				}
			}
			getAdapter().capture(sSessionID, sDebugInfo, "html");
		} catch (Exception e) {
			handleException(e);
		}
		return block;
	}

	// At times we need a short delay
	public void Delay(int nPeriod) {
		try {
			Thread.sleep(nPeriod);
		} catch (InterruptedException e) {
			return;
		}
	}
}
