<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.face.fr.FaceRecognizer" %><!DOCTYPE html>
<html><head><title>Riconoscitore</title></head>
<body>
<h1>Riconoscitore (fr)</h1>
<p><a href="FaceRecognizer.abl?cmd=search&act=back">Elenco</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% FaceRecognizer r = (FaceRecognizer) request.getAttribute("bean"); %>
<form method="post" action="FaceRecognizer.abl">
	<input type="hidden" name="cmd" value="sqlActions">
	<input type="hidden" name="id" value="<%= r.getId_faceRecognizer() %>">
	<p>Codice <input name="codice" value="<%= r.getCodice() %>"></p>
	<p>Descrizione <input name="descrizione" value="<%= r.getDescrizione() %>"></p>
	<p>Tipo (0 LBPH, 1 Fisher, 2 Eigen) <input name="flgTipo" value="<%= r.getFlgTipo() %>"></p>
	<p>File del modello <input name="fileName" value="<%= r.getFileName() %>"></p>
	<p>Massimo immagini di training <input name="nTrainingImagesMax" value="<%= r.getNTrainingImagesMax() %>"></p>
	<p>Dimensione viso <input name="faceSize" value="<%= r.getFaceSize() %>"></p>
	<p>Modo training <input name="flgTrainingMode" value="<%= r.getFlgTrainingMode() %>"></p>
	<p>Disabilitato (0/1) <input name="flgDisabilita" value="<%= r.getFlgDisabilita() %>"></p>
	<p>Immagini training: <%= r.getNTrainingImages() %>, ultimo training: <%= r.getTsStart() == null ? "" : r.getTsStart() + " - " + r.getTsStop() %></p>
	<p><input type="submit" value="Salva"></p>
</form>
<% if (r.getId_faceRecognizer() > 0) { %>
<p><a href="FaceRecognizer.abl?cmd=_rebuildModel&id_faceRecognizer=<%= r.getId_faceRecognizer() %>">Ricrea il modello</a>
	| <a href="FaceRecognizer.abl?cmd=_resetTraining&id_faceRecognizer=<%= r.getId_faceRecognizer() %>">Azzera il training</a>
	| <a href="FaceRecognizer.abl?cmd=sqlActions&act=del&id=<%= r.getId_faceRecognizer() %>">Cancella</a></p>
<% } %>
</body></html>
