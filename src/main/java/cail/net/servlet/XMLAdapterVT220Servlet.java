package cail.net.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * XML adapter servlet for VT220 terminal
 *
 */
public class XMLAdapterVT220Servlet extends HttpServlet
{
	private boolean m_bDebug = false; //turn debugging
	private String m_sRealPath = null; //real path

	/**
	 * Initializes the servlet
	 * 1. gets real path
	 */
	public void init(ServletConfig config) throws ServletException
	{
		//get running path
		m_sRealPath = config.getServletContext().getRealPath("/");

	}

	/**
	 * Performs the task of the servlet, on HTTP POST request.
	 *
	 * @param request  the http servlet request
	 * @param response the http servlet response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		performTask(request, response);
	}

	/**
	 * Performs the task of the servlet, on HTTP GET request.
	 *
	 * @param request  the http servlet request
	 * @param response the http servlet response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		performTask(request, response);
	}

	/**
	 * Performs the task of the servlet.
	 *
	 * @param request  the http servlet request
	 * @param response the http servlet response
	 */
	public void performTask(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{

		String sPostData = "Request Received:\r\n";
		// get request paramter names
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements())
		{
			try
			{
				String name = (String) paramNames.nextElement();

				//get this parameter's value, log it for debugging
				String value = request.getParameter(name);

				sPostData += name + " = " + value + "\r\n";
			}
			catch (Exception ex)
			{
				//ignore error
			}

		}

		try
		{
			//session id
			String sConnID = request.getParameter("sessID");

			String sPageHTML = null;

			//action command
			String action = request.getParameter("action");

			//--------------- process the action ---------------
			if ("screen".equalsIgnoreCase(action)) //get screen page
			{
				if (sConnID != null)
				{
				}

			}
			else if ("connect".equalsIgnoreCase(action)) //connect
			{
				String sHost = request.getParameter("address");
				//set port
				String sPort = request.getParameter("port");
				int port = 23;
				try
				{
					port = Integer.parseInt(sPort);
				}
				catch (Exception exc)
				{
				}
			}
			else if ("close".equalsIgnoreCase(action)) //close connection
			{
			}
			else if ("key".equalsIgnoreCase(action)) //presses some key
			{

				if (sConnID != null)
				{

					//get key
					String sKey = request.getParameter("keyInput");
					if (sKey != null)
					{
						//has text sent with the key command?
						String sString = request.getParameter("typing");
						//is enter key and typed string is not null
						if ("enter".equalsIgnoreCase(sKey) && sString != null)
						{
						}
					}
				}

			}
			else
			{
				sPageHTML = "unknown action:" + escapeHtml(action);
			}

			if (sPageHTML != null)
			{
				//send back to the client
				sendBackString(response, sPageHTML);
			}

		}
		catch (Exception exc) //for any requests
		{
			handleException(exc);
		}

		if (!response.isCommitted())
		{
		}
	}

	/**
	 * Encodes text for inclusion in an HTML page
	 *
	 * @param sText text to encode
	 * @return the encoded text
	 */
	private static String escapeHtml(String sText)
	{
		if (sText == null)
			return "null";
		StringBuffer sb = new StringBuffer(sText.length());
		for (int i = 0; i < sText.length(); i++)
		{
			char c = sText.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Handles any exception, printing it to the console when debugging
	 *
	 * @param throwable   an exception/throwable
	 */
	private void handleException(Throwable throwable)
	{
		//print out to system console for debugging
		if (m_bDebug)
		{
			System.out.println("========= Exception ========");
			throwable.printStackTrace(System.out);
		}
	}

	/**
	 * Sends back a string
	 *
	 * @param aServletResponse servlet
	 * @param sResponseString  response message string
	 */
	private void sendBackString(HttpServletResponse aServletResponse, String sResponseString)
	{
		try
		{
			aServletResponse.setContentType("text/html");
			PrintWriter out = aServletResponse.getWriter();

			if (out != null)
			{
				out.println(sResponseString);
				out.close();
			}

		}
		catch (Exception exc)
		{
		}
	}
}
