<%@ page contentType="text/html" import="cail.adapter.tandem6530.ScreenAdapter6530" %>
<%!
	// the session id comes from the request, so it is escaped before it is written
	private static String escapeHtml(String s) {
		return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%>
<%
	ScreenAdapter6530 adapter = new ScreenAdapter6530(config);
	adapter.run(request);
%>
<html>
<head><title>Cail Java 6530</title></head>
<script language="JavaScript" type="text/javascript" src="key.js"></script>
<body onkeyDown="javascript:doSomeThing()">
<form method="post" name="frmScreen" action="ScreenAdapter6530.jsp">
<input type="hidden" name="SessionID" value="<%= escapeHtml(adapter.getSessionID()) %>">
<input type="hidden" name="action" value="key">
<input type="hidden" name="keyInput" value="Enter">
Host <input name="Host" value="127.0.0.1"> Port <input name="Port" size="6" value="23">
<input type="button" value="Connect" onclick="action.value='connect';checkandsubmit();"><br>
<input size="80" name="typing" type="text">
<input type="button" value="Enter" onclick="action.value='key';keyInput.value='Enter';checkandsubmit();"><br>
<% for (int i = 1; i < 17; i++) { %><input type="button" value="F<%= i %>" onclick="action.value='key';keyInput.value='F<%= i %>';checkandsubmit();"><% } %><br>
<% for (int i = 1; i < 17; i++) { %><input type="button" value="SF<%= i %>" onclick="action.value='key';keyInput.value='Shift+F<%= i %>';checkandsubmit();"><% } %><br>
<%= adapter.getHTMLScreen() %>
<input type="button" value="Refresh" onclick="action.value='screen';checkandsubmit();">
<input type="button" value="Close" onclick="action.value='close';checkandsubmit();">
</form>
</body>
</html>
