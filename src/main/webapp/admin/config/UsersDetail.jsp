<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.anag.Users" %><!DOCTYPE html>
<html><head><title>Utente</title></head>
<body>
<h1>Utente</h1>
<p><a href="Users.abl?cmd=search&act=back">Elenco</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% Users u = (Users) request.getAttribute("bean"); %>
<form method="post" action="Users.abl">
	<input type="hidden" name="cmd" value="sqlActions">
	<input type="hidden" name="id" value="<%= u.getId_users() %>">
	<p>Login <input name="login" value="<%= u.getLogin() %>"></p>
	<p>Password <input type="password" name="password"> (vuota: resta quella di prima)</p>
	<p>Nome <input name="nome" value="<%= u.getNome() %>"></p>
	<p>Cognome <input name="cognome" value="<%= u.getCognome() %>"></p>
	<p>E-mail <input name="eMail" value="<%= u.getEMail() %>"></p>
	<p>Codice fiscale <input name="codFisc" value="<%= u.getCodFisc() %>"></p>
	<p>Valido (S/N) <input name="flgValido" value="<%= u.getFlgValido() %>"></p>
	<p>Mailing list <input name="flgMl" value="<%= u.getFlgMl() %>"></p>
	<p>Policy <input name="policy" value="<%= u.getPolicy() %>"></p>
	<p>Fine validit&agrave; <input name="dataFineVld" value="<%= u.getDataFineVld() == null ? "" : u.getDataFineVld() %>"></p>
	<p><input type="submit" value="Salva"></p>
</form>
<% if (u.getId_users() > 0) { %><p><a href="Users.abl?cmd=sqlActions&act=del&id=<%= u.getId_users() %>">Cancella</a></p><% } %>
</body></html>
