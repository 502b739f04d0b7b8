/*
 * Each GET or POST goes to one handler, which either passes an authorize or deauthorize value to a
 * LicensingServer or redirects to admin.jsp. The LicensingServer is created on first use from the
 * real path that init stores, so init must run before the first request reaches getServer.
 */
package cail.net.servlet;

import cail.utility.licensing.LicensingServer;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CailJavaServlet extends HttpServlet {

	private LicensingServer m_server = null;

	private String m_sRealPath = "";

	public void init(ServletConfig config) throws ServletException {
		m_sRealPath = config.getServletContext().getRealPath("/");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		performTask(req, resp);
	}

	public void performTask(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// A non-empty Authorize value wins and its result is written back as the body; an empty
		// one falls through to the Deauthorize check, which writes no body at all.
		String sDummy = req.getParameter("Authorize");
      if (sDummy != null && sDummy.length() > 0) {
			String sAccess = getServer().authorize(sDummy);
			sendBackString(resp, sAccess);
		} else if (req.getParameter("Deauthorize") != null) {
			getServer().deauthorize(req.getParameter("Deauthorize"));
		} else {
			resp.sendRedirect("admin.jsp");
		}
	}

	/**
	 * If the constructor throws, m_server stays null and is returned, and the next call tries
	 * again; there is no locking around the check.
	 */
	private LicensingServer getServer() {
		try {
			if (m_server == null) {
				m_server = new cail.utility.licensing.LicensingServer(m_sRealPath);
			}
		} catch (Exception e) {
			// null expected
		}
		return m_server;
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
}
