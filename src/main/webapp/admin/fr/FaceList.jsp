<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.face.fr.Face, it.quamezo.face.fr.FaceCR" %><!DOCTYPE html>
<html><head><title>Visi</title></head>
<body>
<h1>Visi (fr)</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% FaceCR CR = (FaceCR) request.getAttribute("CR"); %>
<form method="get" action="Face.abl">
	<input type="hidden" name="cmd" value="search">
	Md5 <input name="md5" value="<%= CR == null ? "" : CR.getMd5() %>">
	<input type="submit" value="Cerca">
</form>
<% Vectumerator<?> vec = (Vectumerator<?>) request.getAttribute("list"); %>
<p>Visi trovati: <%= vec == null ? 0 : vec.getTotNumberOfRecords() %></p>
<table border="1">
<tr><th>Id</th><th>Md5</th><th>Immagine</th><th></th></tr>
<% while (vec != null && vec.hasMoreElements()) { Face f = (Face) vec.nextElement(); %>
<tr><td><a href="Face.abl?cmd=showBean&id=<%= f.getId_face() %>"><%= f.getId_face() %></a></td><td><%= f.getMd5() %></td>
	<td><img src="GetFile.abl?id_face=<%= f.getId_face() %>" height="48" alt=""></td>
	<td><a href="Face.abl?cmd=sqlActions&act=del&id=<%= f.getId_face() %>">Cancella</a></td></tr>
<% } %>
</table>
</body></html>
