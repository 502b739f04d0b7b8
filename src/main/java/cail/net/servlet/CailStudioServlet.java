/*
 * Exposes a session access manager over HTTP: the case-insensitive Command parameter selects
 * acquire, release, assign or status. Each of these calls the AccessManager6530 singleton, and any
 * other value, including a missing one, redirects to ScreenAdapter6530.jsp. Replies are single
 * HTML strings written by sendBackString, which closes the writer afterwards. The status command
 * builds a page listing every session the manager reports together with its web service.
 */
package cail.net.servlet;

import cail.adapter.AdapterAccessA;
import cail.adapter.tandem6530.AccessManager6530;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <B> Cail Studio is designed to run with Apache Tomcat
 */
public class CailStudioServlet extends HttpServlet {

	public void init(ServletConfig config) throws ServletException {
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public void performTask(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String sCommand = req.getParameter("Command");
		// A missing Command becomes empty so the equalsIgnoreCase checks cannot throw and the
		// request reaches the redirect.
		if (sCommand == null) {
			sCommand = "";
		}
		if (sCommand.equalsIgnoreCase("acquire")) {
			String sService = req.getParameter("Service");
			String sAccess = getAccessManager().acquireAccess(sService);
			// A null from acquireAccess is reported to the client as the literal text None.
			if (sAccess == null) {
				sAccess = "None";
			}
			sendBackString(resp, sAccess);
		} else if (sCommand.equalsIgnoreCase("release")) {
			String sAccess = req.getParameter("Session");
			getAccessManager().releaseAccess(sAccess);
			sendBackString(resp, "Done.");
		} else if (sCommand.equalsIgnoreCase("assign")) {
			String sAccess = req.getParameter("Session");
			String sService = req.getParameter("Service");
			// Reads the entry for the Session value, sets its webservice and stores it back with
			// putAccess; this branch writes no response body.
			AdapterAccessA aAccess = getAccessManager().getAccess(sAccess);
			aAccess.webservice = sService;
			getAccessManager().putAccess(sAccess, aAccess);
		} else if (sCommand.equalsIgnoreCase("status")) {
			sendBackString(resp, statusPage());
		} else {
			resp.sendRedirect("ScreenAdapter6530.jsp");
		}
	}

	/**
	 * Protected so a subclass can supply another manager; here every call returns the same
	 * singleton.
	 */
	protected AccessManager6530 getAccessManager() {
		return AccessManager6530.getInstance();
	}

	private String statusPage() {
		String sMessage = "<html>"
				+ "<head><meta content=\"text/html\" HTTP-EQUIV=\"Content-Type\"><title>Cail Studio Administration Page</title></head>"
				+ "<body>" + "<font size=5 color=darkblue><center>CAIL Studio Administration<BR><BR>Active Users</center></font><BR>";

		// Each row is read as session ID at index 0 and web service at index 1. A null array gives
		// the no-clients message, while an empty array gives a header-only table with Total Users:
		// 0.
		String[][] aSessions = getAccessManager().listAccess();
		if (aSessions != null) {
			sMessage += "Total Users: " + aSessions.length + "<BR><BR>";
			sMessage += "<table border=\"1\" cellpadding=\"0\" cellspacing=\"0\">";
			sMessage += "<tr><td>Session ID</td><td>Web Service</td></tr>";
			for (int nIndex = 0; nIndex < aSessions.length; nIndex++) {
				String[] s = aSessions[nIndex];
				sMessage += "<tr><td>" + escapeHtml(s[0]) + "</td><td>" + escapeHtml(s[1]) + "</td></tr>";
			}
			sMessage += "</table>";
		} else {
			sMessage += "No clients in operation.";
		}
		sMessage += "</body></html>";
		return sMessage;
	}

	// Session values come from request parameters, so they are escaped before being written into the page.
	private String escapeHtml(String sText) {
		if (sText == null) {
			return null;
		}
		return sText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Any exception while writing is swallowed, so the client may receive an empty response.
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
