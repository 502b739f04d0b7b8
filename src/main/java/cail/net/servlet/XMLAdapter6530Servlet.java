package cail.net.servlet;

import cail.adapter.tandem6530.XMLAdapter6530;
import cail.utility.MessageLogging;

import java.io.File;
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
 * XML adapter servlet for T6530 terminal
 *
 */
public class XMLAdapter6530Servlet extends HttpServlet
{
	private static boolean m_bDebug = true; //turn debugging
	private static XMLAdapter6530 m_adapt = null; //XML adapter
	private static String m_sRealPath; //real path of the servlet

	/**
	 * Gets XML adapter.
	 *
	 * @return XMLAdapter6530 XML adapter (T6530)
	 */
	private synchronized XMLAdapter6530 getAdapter()
	{
		try
		{
			if (m_adapt == null)
			{
				//cannot obtain real path? get it from System properties
				if (m_sRealPath == null)
					m_sRealPath = System.getProperty("user.dir");

				m_adapt = new XMLAdapter6530(m_sRealPath);
				m_adapt.setDebug(m_bDebug);
				m_adapt.setScreenCompletion(true);
			}
		}
		catch (Exception exc)
		{
			handleException(exc);
		}

		return m_adapt;
	}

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
		//get connection information, host name (or IP) and port
		String sHost = request.getParameter("Host"); //IP address
		String sPort = request.getParameter("Port"); //port number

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
			catch (Exception exc)
			{
			}
		}

		try
		{
			String sOut = null;

			//action code
			String action = request.getParameter("action");
			//session ID
			String sSessID = request.getParameter("sessID");
			//capture the request
			getAdapter().capture(sSessID, sPostData, "html");
			//--------------- capture related ---------------
			try
			{
				String capturing = request.getParameter("capturing");
				if (capturing != null)
				{
					if (capturing.compareToIgnoreCase("on") == 0) //on
						getAdapter().setCapturing(sSessID, true);
					else //off
						getAdapter().setCapturing(sSessID, false);
				}
			}
			catch (Exception exc)
			{
			}

			//focused field, -1 if none
			int iFocusField = -1;
			try
			{
				iFocusField = Integer.parseInt(request.getParameter("focus_field"));
			}
			catch (Exception exc)
			{
				iFocusField = -1;
			}

			//--------------- process the action/task ---------------
			if (action == null)
			{
				sOut = null;
			}
			else if (action.equalsIgnoreCase("connect")) //connect
			{
				//perform connection
				String sConnID = PerformConnect(request.getParameter("Host"), request.getParameter("Port"));
				//get the first page 
				sOut = getAdapter().createScreenPage(sConnID);
			}
			//the following need to follow after connect and receiving sessid
			//check to make sure session exists
			else if (getAdapter().sessionExists(sSessID))
			{
				if (action.equalsIgnoreCase("screen")) //get screen page
				{
					//relay and get reply
					if (sSessID != null)
					{
						//get the screen
						sOut = getAdapter().createScreenPage(sSessID);
						//if no data, it may have been closed, return close command instead
						if (sOut == null)
							sOut = PerformClose(sSessID);
					}
				}
				else if (action.equalsIgnoreCase("close")) //close connection
				{
					sOut = PerformClose(sSessID);
				}
				else if (action.equalsIgnoreCase("key")) //presses some key
				{
					PerformKey(sSessID, request.getParameter("keyInput"), request.getParameter("typing"), request, iFocusField);
					sOut = getAdapter().createScreenPage(sSessID);
				}
			}
			else
			{
				//session id not found
				sOut = getAdapter().createErrorMessage("Connection does not exist or has been closed");
			}
			//send back to the client
			if (sOut != null)
			{
				sendBackString(response, sOut);
				return;
			}
		}
		catch (Exception exc) //for any requests
		{
			handleException(exc);
		}

		if (!response.isCommitted())
		{
			//default reply, in case there is anything wrong (not closed, but response not committed)
			sendBackString(response, getAdapter().createErrorMessage("Error processing request!"));
		}
	}

	/**
	 * Performs connecting for a new session ID
	 *
	 * @param sHost host name or IP address
	 * @param sPort port number
	 * @return the session ID
	 * 
	 */
	private String PerformConnect(String sHost, String sPort)
	{
		int port = 23;
		String sSessID = null;
		//get port
		try
		{
			port = Integer.parseInt(sPort);
			//perform connection
			sSessID = getAdapter().createConnection(sHost, port);
		}
		catch (Exception exc)
		{
			//cannot parse port number or cannot connect, 
			//connection failed, session ID is null
			handleException(exc);
			sSessID = null;
		}

		//cannot connect, or the connection is closed
		if (sSessID == null)
			return "Error";

		//create the folder if not exists
		(new File(m_sRealPath + "printout/")).mkdirs();
		//write the printout to file
		getAdapter().setFileWriting(sSessID, true, m_sRealPath + "printout/" + sSessID + "_");
		//set binary or text
		getAdapter().setBinaryDecoding(sSessID, false);
		//set timeout in millisecond
		getAdapter().setTimeout(5 * 60 * 1000);

		return sSessID;
	}

	/**
	 * Performs close connection
	 *
	 * @param sSessID session ID
	 * @return the status, connection has been closed or not
	 * 
	 */
	private String PerformClose(String sSessID)
	{
		//session is valid? close it	  	
		if (sSessID != null)
		{
			getAdapter().removeSession(sSessID);
			return getAdapter().createMessage("Connection has been closed");
		}
		return "";
	}

	/**
	 * Performs key pressed
	 *
	 * @param sSessID session ID
	 * @param sKey    the key name
	 * @param sString the user typed string
	 * @param request http servlet parameters
	 * @param iFocus  which field is focused
	 * 
	 */
	private void PerformKey(String sSessID, String sKey, String sString, HttpServletRequest request, int iFocus)
	{
		//parameter(s) not valid?
		if (sSessID == null || sKey == null)
			return;

		//if in block mode, set the changed fields info
		if (getAdapter().isBlockMode(sSessID))
		{
			//get the changed fields and set it to adapter
			getAdapter().setFieldsBlock(sSessID, getFieldsInfoBlock(request));
			//focus on what?
			if (iFocus > -1)
				getAdapter().setFocusBlock(sSessID, iFocus);
		}
		else
		{
			//is enter key and typed string is not null
			if (sKey.equalsIgnoreCase("enter") && sString != null)
			{ //type string first (optional)
				getAdapter().typeString(sSessID, sString);
			}
		}

		//perform the key command
		getAdapter().doKey(sSessID, sKey);
	}

	/**
	 * Handles any exception by logging it
	 *
	 * @param throwable an exception/throwable
	 */
	private void handleException(Throwable throwable)
	{
		MessageLogging.exception(throwable);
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

	/**
	 * Gets the fields sent by the client for the block mode screen.
	 *
	 * @param request servlet
	 * @return HashMap of the updated fields (from client) <key (field number), value (typed text)>
	 */
	private HashMap getFieldsInfoBlock(HttpServletRequest request)
	{
		HashMap fieldsInfo = new HashMap();
		try
		{
			//get request parameters
			Enumeration paramNames = request.getParameterNames();
			String sPostData = "getFieldsInfoBlock:\r\n";
			while (paramNames.hasMoreElements())
			{
				//parameter name
				String sParamName = (String) paramNames.nextElement();
				if (sParamName.toLowerCase().indexOf("field") == 0)
				{
					try
					{ //get field number
						Integer fieldNo = new Integer(sParamName.substring("field".length()));
						//get value based on the name
						String sValue = request.getParameter(sParamName);
						//append post data
						sPostData += sParamName + ":" + sValue + "\r\n";
						//save to hashmap
						fieldsInfo.put(fieldNo, sValue);
					}
					catch (Exception exc)
					{
					}
				}
			}
		}
		catch (Exception exc)
		{
			handleException(exc);
		}
		return fieldsInfo;
	}

	/**
	 * Delays a while by milli-second.
	 *
	 * @param iMS millisecond to delay
	 * 
	 */
	public void Delay(int iMS)
	{
		try
		{
			Thread.sleep(iMS);
		}
		catch (InterruptedException exc)
		{
		}
	}

}
