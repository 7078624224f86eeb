<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.dm.FaceDetectionMethod" %><!DOCTYPE html>
<html><head><title>Metodi di rilevazione</title></head>
<body>
<h1>Metodi di rilevazione dei visi</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<p><a href="FaceDetectionMethod.abl?cmd=prepareNewRecord">Nuovo metodo</a></p>
<% Vectumerator<?> vec = (Vectumerator<?>) request.getAttribute("list"); %>
<p>Metodi trovati: <%= vec == null ? 0 : vec.getTotNumberOfRecords() %></p>
<table border="1">
<tr><th>Codice</th><th>Descrizione</th><th>Tipo</th><th>Modello</th><th></th></tr>
<% while (vec != null && vec.hasMoreElements()) { FaceDetectionMethod m = (FaceDetectionMethod) vec.nextElement(); %>
<tr><td><a href="FaceDetectionMethod.abl?cmd=showBean&id=<%= m.getId_faceDetectionMethod() %>"><%= m.getCodice() %></a></td>
	<td><%= m.getDescrizione() %></td><td><%= m.getDetectionType() %></td><td><%= m.getFlgDetectionType() == FaceDetectionMethod.FACE_DETECTION_TYPE_GOOGLE ? "(chiave)" : m.getPathModello() %></td>
	<td><a href="FaceDetectionMethod.abl?cmd=sqlActions&act=del&id=<%= m.getId_faceDetectionMethod() %>">Cancella</a></td></tr>
<% } %>
</table>
</body></html>
