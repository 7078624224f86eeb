<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.dm.FaceDetectionMethod" %><!DOCTYPE html>
<html><head><title>Metodo di rilevazione</title></head>
<body>
<h1>Metodo di rilevazione dei visi</h1>
<p><a href="FaceDetectionMethod.abl?cmd=search&act=back">Elenco</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% FaceDetectionMethod m = (FaceDetectionMethod) request.getAttribute("bean"); %>
<form method="post" action="FaceDetectionMethod.abl">
	<input type="hidden" name="cmd" value="sqlActions">
	<input type="hidden" name="id" value="<%= m.getId_faceDetectionMethod() %>">
	<p>Codice <input name="codice" value="<%= m.getCodice() %>"></p>
	<p>Descrizione <input name="descrizione" value="<%= m.getDescrizione() %>"></p>
	<p>Descrizione lunga <input name="descrizioneLunga" value="<%= m.getDescrizioneLunga() %>"></p>
	<p>Tipo (0 OpenCV, 1 Google Vision, 2 YuNet zoo) <input name="flgDetectionType" value="<%= m.getFlgDetectionType() %>"></p>
	<p>Modello (cascata OpenCV; chiave API per Google Vision) <input name="pathModello" size="80" value="<%= m.getPathModello() %>"></p>
	<p>Pulsante (0/1) <input name="flgBtn" value="<%= m.getFlgBtn() %>"></p>
	<p><input type="submit" value="Salva"></p>
</form>
<% if (m.getId_faceDetectionMethod() > 0) { %><p><a href="FaceDetectionMethod.abl?cmd=sqlActions&act=del&id=<%= m.getId_faceDetectionMethod() %>">Cancella</a></p><% } %>
</body></html>
