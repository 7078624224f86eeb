<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.face.fr.FaceRecognizer" %><!DOCTYPE html>
<html><head><title>Riconoscitori</title></head>
<body>
<h1>Riconoscitori (fr)</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<p><a href="FaceRecognizer.abl?cmd=prepareNewRecord">Nuovo riconoscitore</a>
	| <a href="FaceRecognizer.abl?cmd=_precaricaModelli">Precarica i modelli (training)</a>
	| <a href="FaceRecognizer.abl?cmd=_precaricaModelliFile">Precarica i modelli dai file</a>
	| <a href="FaceRecognizer.abl?cmd=_removeAllModelFromCache">Togli i modelli dalla cache</a></p>
<% Vectumerator<?> vec = (Vectumerator<?>) request.getAttribute("list"); %>
<p>Riconoscitori trovati: <%= vec == null ? 0 : vec.getTotNumberOfRecords() %></p>
<table border="1">
<tr><th>Codice</th><th>Descrizione</th><th>Tipo</th><th>Immagini training</th><th>Disabilitato</th><th></th></tr>
<% while (vec != null && vec.hasMoreElements()) { FaceRecognizer r = (FaceRecognizer) vec.nextElement(); %>
<tr><td><a href="FaceRecognizer.abl?cmd=showBean&id=<%= r.getId_faceRecognizer() %>"><%= r.getCodice() %></a></td>
	<td><%= r.getDescrizione() %></td><td><%= r.getTipo() %></td><td><%= r.getNTrainingImages() %></td><td><%= r.getFlgDisabilita() %></td>
	<td><a href="FaceRecognizer.abl?cmd=sqlActions&act=del&id=<%= r.getId_faceRecognizer() %>">Cancella</a></td></tr>
<% } %>
</table>
</body></html>
