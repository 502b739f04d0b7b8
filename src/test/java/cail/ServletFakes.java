/*
 * Builds servlet container objects as dynamic proxies that answer by method name through a lambda.
 * config returns a context whose real path is fixed, request serves a fixed parameter map and
 * reports POST, and Response records the written page and the redirect target.
 */
package cail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet container's objects as the servlets use them: parameters, the real path, the
 * written page and the redirect.
 */
public class ServletFakes {
	/**
	 * Unanswered methods return null, except boolean and int methods, which get false and 0
	 * because the proxy cannot unbox null to a primitive.
	 */
	private static Object fake(Class type, java.util.function.BiFunction<String, Object[], Object> answer) {
		return Proxy.newProxyInstance(ServletFakes.class.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			Object o = answer.apply(method.getName(), args);
			if (o == null && method.getReturnType() == boolean.class) return false;
			if (o == null && method.getReturnType() == int.class) return 0;
			return o;
		});
	}

	public static ServletConfig config(String sRealPath) {
		// getRealPath returns the same sRealPath for any argument.
		ServletContext context = (ServletContext)fake(ServletContext.class, (m, a) -> m.equals("getRealPath") ? sRealPath : null);
		return (ServletConfig)fake(ServletConfig.class, (m, a) -> m.equals("getServletContext") ? context : null);
	}

	/** A request with the parameters given as name, value, name, value ... */
	public static HttpServletRequest request(String... asParams) {
		// The LinkedHashMap keeps the given order for getParameterNames, and a repeated name keeps
		// its last value; asParams must have an even length.
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 0; i < asParams.length; i += 2)
			params.put(asParams[i], asParams[i + 1]);
		return (HttpServletRequest)fake(HttpServletRequest.class, (m, a) -> m.equals("getParameter") ? params.get(a[0])
			: m.equals("getParameterNames") ? Collections.enumeration(params.keySet()) : m.equals("getMethod") ? "POST" : null);
	}

	public static class Response {
		public final StringWriter m_page = new StringWriter();
		public String m_sRedirect = null;
		/**
		 * Each getWriter call returns a new PrintWriter over the same m_page, and isCommitted
		 * becomes true once text is written or a redirect is sent.
		 */
		public final HttpServletResponse m_response = (HttpServletResponse)fake(HttpServletResponse.class, (m, a) -> {
			if (m.equals("getWriter")) return new PrintWriter(m_page);
			if (m.equals("sendRedirect")) m_sRedirect = (String)a[0];
			if (m.equals("isCommitted")) return m_page.getBuffer().length() > 0 || m_sRedirect != null;
			return null;
		});
	}
}
