<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.face.Evento, it.quamezo.face.EventoCR" %><!DOCTYPE html>
<html><head><title>Eventi</title></head>
<body>
<h1>Eventi</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% EventoCR CR = (EventoCR) request.getAttribute("CR"); %>
<form method="get" action="Evento.abl">
	<input type="hidden" name="cmd" value="search">
	Cerca <input name="searchTxt" value="<%= CR == null ? "" : CR.getSearchTxt() %>">
	Anno <input name="anno" size="4" value="<%= CR == null || CR.getAnno() == 0 ? "" : CR.getAnno() %>">
	<input type="submit" value="Cerca">
	<a href="Evento.abl?cmd=prepareNewRecord">Nuovo evento</a>
</form>
<% Vectumerator<?> vec = (Vectumerator<?>) request.getAttribute("list"); %>
<p>Eventi trovati: <%= vec == null ? 0 : vec.getTotNumberOfRecords() %></p>
<table border="1">
<tr><th>Id</th><th>Descrizione</th><th>Data</th><th>Codice gara</th><th>Cartella</th><th></th></tr>
<% while (vec != null && vec.hasMoreElements()) { Evento e = (Evento) vec.nextElement(); %>
<tr><td><%= e.getId_evento() %></td><td><a href="Evento.abl?cmd=showBean&id=<%= e.getId_evento() %>"><%= e.getDescrizioneEvento() %></a></td>
	<td><%= e.getDataEvento() == null ? "" : e.getDataEvento() %></td><td><%= e.getCodeGara() %></td><td><%= e.getPathEvento() %></td>
	<td><a href="Evento.abl?cmd=sqlActions&act=del&id=<%= e.getId_evento() %>">Cancella</a></td></tr>
<% } %>
</table>
</body></html>
