<%@ page contentType="text/html" %>
<html>
<head><title>Cail Java Licence Administration</title></head>
<body>
<h3>Cail Java Licence Administration</h3>
<form method="post" action="CailJavaServlet">
Licence request: <input name="Authorize" size="40"> <input type="submit" value="Authorize">
</form>
<form method="post" action="CailJavaServlet">
Licence: <input name="Deauthorize" size="40"> <input type="submit" value="Deauthorize">
</form>
</body>
</html>
