<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Accesso</title></head>
<body>
<h1>quamezo-face: accesso</h1>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/login.abl">
	<input type="hidden" name="cmd" value="login">
	<input type="hidden" name="redirect" value="<%= request.getAttribute("loginRedirect") == null ? "" : request.getAttribute("loginRedirect") %>">
	<p>Login <input name="login"></p>
	<p>Password <input type="password" name="password"></p>
	<p><input type="submit" value="Entra"></p>
</form>
</body></html>
