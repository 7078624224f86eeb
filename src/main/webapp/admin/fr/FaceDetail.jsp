<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.face.fr.Face" %><!DOCTYPE html>
<html><head><title>Viso</title></head>
<body>
<h1>Viso (fr)</h1>
<p><a href="Face.abl?cmd=search&act=back">Elenco</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% Face f = (Face) request.getAttribute("bean"); %>
<form method="post" action="Face.abl">
	<input type="hidden" name="cmd" value="sqlActions">
	<input type="hidden" name="id" value="<%= f.getId_face() %>">
	<p>Md5 <input name="md5" size="40" value="<%= f.getMd5() %>"></p>
	<p><input type="submit" value="Salva"></p>
</form>
<% if (f.getId_face() > 0) { %>
<p><img src="GetFile.abl?id_face=<%= f.getId_face() %>" alt="<%= f.getMd5() %>"> <%= f.getFullFileName() %></p>
<p><a href="Face.abl?cmd=sqlActions&act=del&id=<%= f.getId_face() %>">Cancella</a></p>
<% } %>
</body></html>
