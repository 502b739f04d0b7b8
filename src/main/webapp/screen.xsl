<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the XML adapter's screen and message documents as the screen form that the servlet
     takes back: chars (conversational) or fields (block mode). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>

<xsl:template match="/screen">
<html>
<head><title>Cail Java 6530</title></head>
<script language="JavaScript" type="text/javascript" src="key.js"></script>
<body onkeyDown="javascript:doSomeThing()">
<form method="post" name="frmScreen">
<input value="key" name="action" type="hidden"/>
<input value="{@sessID}" name="sessID" type="hidden"/>
<input value="Enter" name="keyInput" type="hidden"/>
<input name="focus_field" type="hidden"/>
<input value="{@filebuffer}" name="lpt1" type="hidden"/>
<xsl:if test="@type = 'chars'">
	<input size="80" name="typing">
		<xsl:attribute name="type"><xsl:choose><xsl:when test="@password = 'yes'">password</xsl:when><xsl:otherwise>text</xsl:otherwise></xsl:choose></xsl:attribute>
	</input>
</xsl:if>
<input type="button" value="Enter" onclick="action.value='key';keyInput.value='Enter';checkandsubmit();"/>
<br/>
<xsl:call-template name="keys"><xsl:with-param name="prefix"/><xsl:with-param name="n" select="1"/></xsl:call-template>
<input type="button" value="PgUp" onclick="action.value='key';keyInput.value='Page_Up';checkandsubmit();"/>
<br/>
<xsl:call-template name="keys"><xsl:with-param name="prefix" select="'Shift+'"/><xsl:with-param name="n" select="1"/></xsl:call-template>
<input type="button" value="PgDwn" onclick="action.value='key';keyInput.value='Page_Down';checkandsubmit();"/>
<xsl:choose>
	<xsl:when test="@type = 'chars'">
		<pre><xsl:for-each select="row"><xsl:for-each select="char"><xsl:value-of select="."/></xsl:for-each><br/></xsl:for-each></pre>
	</xsl:when>
	<xsl:otherwise>
		<table id="tablestuff" border="0" cellpadding="0" cellspacing="0" style="font-family: Courier New">
		<xsl:for-each select="row">
			<tr number="{@numb}"><xsl:apply-templates select="field"/></tr>
		</xsl:for-each>
		</table>
	</xsl:otherwise>
</xsl:choose>
<pre><xsl:value-of select="statusline"/></pre>
<input type="button" value="Refresh" onclick="action.value='screen';checkandsubmit();"/>
<input type="button" value="Close" onclick="action.value='close';checkandsubmit();"/>
</form>
</body>
</html>
</xsl:template>

<!-- an unprotected field is an input named field<numb>; other fields are text -->
<xsl:template match="field">
	<td colspan="{@length}">
	<xsl:choose>
		<xsl:when test="@inputtype = 'text' and @numb &gt;= 0">
			<xsl:variable name="value"><xsl:call-template name="trim"><xsl:with-param name="s" select="string(.)"/></xsl:call-template></xsl:variable>
			<input type="text" name="field{@numb}" size="{@length}" maxlength="{@length}" onfocus="focus_field.value={@numb}">
				<xsl:attribute name="value"><xsl:if test="translate($value, '_', '') != ''"><xsl:value-of select="$value"/></xsl:if></xsl:attribute>
			</input>
		</xsl:when>
		<xsl:otherwise><pre style="margin: 0"><xsl:value-of select="."/></pre></xsl:otherwise>
	</xsl:choose>
	</td>
</xsl:template>

<!-- the buttons F1..F16, with the key name's prefix -->
<xsl:template name="keys">
	<xsl:param name="prefix"/>
	<xsl:param name="n"/>
	<input type="button" value="{substring('S', 1, string-length($prefix))}F{$n}" onclick="action.value='key';keyInput.value='{$prefix}F{$n}';checkandsubmit();"/>
	<xsl:if test="$n &lt; 16">
		<xsl:call-template name="keys"><xsl:with-param name="prefix" select="$prefix"/><xsl:with-param name="n" select="$n + 1"/></xsl:call-template>
	</xsl:if>
</xsl:template>

<!-- the text without leading and trailing blanks -->
<xsl:template name="trim">
	<xsl:param name="s"/>
	<xsl:variable name="left" select="substring($s, string-length(substring-before($s, substring(normalize-space($s), 1, 1))) + 1)"/>
	<xsl:choose>
		<xsl:when test="normalize-space($s) = ''"/>
		<xsl:when test="substring($left, string-length($left)) = ' '">
			<xsl:call-template name="trim"><xsl:with-param name="s" select="substring($left, 1, string-length($left) - 1)"/></xsl:call-template>
		</xsl:when>
		<xsl:otherwise><xsl:value-of select="$left"/></xsl:otherwise>
	</xsl:choose>
</xsl:template>

<xsl:template match="/message">
<html>
<head><title>Cail Java 6530</title></head>
<body>
<p><xsl:if test="@type = 'error'"><xsl:attribute name="style">color: red</xsl:attribute></xsl:if><xsl:value-of select="."/></p>
</body>
</html>
</xsl:template>

</xsl:stylesheet>
