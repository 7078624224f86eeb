<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.anag.Users, it.quamezo.db.CRAdapter" %><!DOCTYPE html>
<html><head><title>Utenti</title></head>
<body>
<h1>Utenti</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% CRAdapter CR = (CRAdapter) request.getAttribute("CR"); %>
<form method="get" action="Users.abl">
	<input type="hidden" name="cmd" value="search">
	Cerca <input name="searchTxt" value="<%= CR == null ? "" : CR.getSearchTxt() %>">
	<input type="submit" value="Cerca">
	<a href="Users.abl?cmd=prepareNewRecord">Nuovo utente</a>
</form>
<% Vectumerator<?> vec = (Vectumerator<?>) request.getAttribute("list"); %>
<p>Utenti trovati: <%= vec == null ? 0 : vec.getTotNumberOfRecords() %></p>
<table border="1">
<tr><th>Login</th><th>Cognome</th><th>Nome</th><th>E-mail</th><th>Valido</th><th></th></tr>
<% while (vec != null && vec.hasMoreElements()) { Users u = (Users) vec.nextElement(); %>
<tr><td><a href="Users.abl?cmd=showBean&id=<%= u.getId_users() %>"><%= u.getLogin() %></a></td>
	<td><%= u.getCognome() %></td><td><%= u.getNome() %></td><td><%= u.getEMail() %></td><td><%= u.getFlgValido() %></td>
	<td><a href="Users.abl?cmd=sqlActions&act=del&id=<%= u.getId_users() %>">Cancella</a></td></tr>
<% } %>
</table>
</body></html>
