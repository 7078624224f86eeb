<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.face.Evento, it.quamezo.face.PuntoFoto, it.quamezo.dm.FaceDetectionMethod, it.quamezo.dm.FaceRecognizer" %><!DOCTYPE html>
<html><head><title>Evento</title></head>
<body>
<h1>Evento</h1>
<p><a href="Evento.abl?cmd=search&act=back">Elenco</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% Evento e = (Evento) request.getAttribute("bean"); long id = e.getId_evento(); %>
<form method="post" action="Evento.abl">
	<input type="hidden" name="cmd" value="sqlActions">
	<input type="hidden" name="id" value="<%= id %>">
	<p>Descrizione <input name="descrizioneEvento" value="<%= e.getDescrizioneEvento() %>"></p>
	<p>Data (aaaa-mm-gg) <input name="dataEvento" value="<%= e.getDataEvento() == null ? "" : e.getDataEvento() %>">
		fine <input name="dataEventoFine" value="<%= e.getDataEventoFine() == null ? "" : e.getDataEventoFine() %>"></p>
	<p>Codice evento cliente <input name="codiceEventoCliente" value="<%= e.getCodiceEventoCliente() %>">
		Codice gara <input name="codeGara" value="<%= e.getCodeGara() %>">
		Tipo (0 standard, 1 pix) <input name="flgTipoEvento" value="<%= e.getFlgTipoEvento() %>"></p>
	<p>Cartella (sotto PATHFOTO_FACE) <input name="pathEvento" value="<%= e.getPathEvento() %>"></p>
	<p>Margini dx <input name="margineFotoDx" size="4" value="<%= e.getMargineFotoDx() %>"> sx <input name="margineFotoSx" size="4" value="<%= e.getMargineFotoSx() %>">
		alto <input name="margineFotoTop" size="4" value="<%= e.getMargineFotoTop() %>"> basso <input name="margineFotoBottom" size="4" value="<%= e.getMargineFotoBottom() %>"></p>
	<p>Dimensione minima viso <input name="dimMinFotoFaceEvento" value="<%= e.getDimMinFotoFaceEvento() %>">
		Larghezza immagine per la rilevazione <input name="frImageWidth" value="<%= e.getFrImageWidth() %>">
		Rileva pettorali (0/1) <input name="flgDetectNumbers" value="<%= e.getFlgDetectNumbers() %>"></p>
	<p>Metodo di rilevazione <select name="id_faceDetectionMethodEvento">
	<% Vectumerator<?> fdm = (Vectumerator<?>) request.getAttribute("listaFaceDetectionMethod");
	while (fdm != null && fdm.hasMoreElements()) { FaceDetectionMethod m = (FaceDetectionMethod) fdm.nextElement(); %>
		<option value="<%= m.getId_faceDetectionMethod() %>" <%= m.getId_faceDetectionMethod() == e.getId_faceDetectionMethodEvento() ? "selected" : "" %>><%= m.getCodice() %> <%= m.getDescrizione() %></option>
	<% } %></select>
	Riconoscitore <select name="id_faceRecognizer"><option value="0"></option>
	<% Vectumerator<?> fr = (Vectumerator<?>) request.getAttribute("listaFaceRecognizer");
	while (fr != null && fr.hasMoreElements()) { FaceRecognizer r = (FaceRecognizer) fr.nextElement(); %>
		<option value="<%= r.getId_faceRecognizer() %>" <%= r.getId_faceRecognizer() == e.getId_faceRecognizer() ? "selected" : "" %>><%= r.getCodice() %></option>
	<% } %></select></p>
	<p>Soglia rilevazione <input name="detectFaceConfidentThresold" value="<%= e.getDetectFaceConfidentThresold() %>">
		Soglia score <input name="scoreThresold" value="<%= e.getScoreThresold() %>">
		Foto senza score <input name="numFotoNoScore" value="<%= e.getNumFotoNoScore() %>"></p>
	<p>Selfie: soglia <input name="scoreThresoldSelfieSearch" value="<%= e.getScoreThresoldSelfieSearch() %>">
		soglia 2 <input name="scoreThresoldSelfieSearch2" value="<%= e.getScoreThresoldSelfieSearch2() %>">
		n. target <input name="scoreSelfieNTarget" value="<%= e.getScoreSelfieNTarget() %>">
		soglia target <input name="scoreSelfieTargetThresold" value="<%= e.getScoreSelfieTargetThresold() %>">
		range <input name="selfieRangeExt" value="<%= e.getSelfieRangeExt() %>"></p>
	<p><input type="submit" value="Salva"></p>
</form>
<% if (id > 0) { String c = "Evento.abl?id_evento=" + id + "&cmd="; %>
<h2>Elaborazioni</h2>
<p>In corso: crea punti foto <%= Evento.isThreadCreaPuntiFotoAttivo() %>, indicizza <%= Evento.isThreadIndicizzaPuntiFotoAttivo() %>,
	volti <%= Evento.isThreadGaraFace() %>, scoring <%= Evento.isthreadEventoScoring() %>, modello <%= Evento.threadBuildModel %>,
	indicizza con modello <%= Evento.threadIndicizzaConModello %>, dispatcher (flgProcessing) <%= e.getFlgProcessing() %>
	<a href="<%= c %>showBean">aggiorna</a></p>
<ul>
	<li><a href="<%= c %>_startCreaPuntiFoto">Crea i punti foto dalle cartelle e indicizza le foto</a>
		| <a href="<%= c %>_startIndicizzaPuntiFoto">Reindicizza i punti foto</a></li>
	<li><a href="<%= c %>_startDetectFaceFoto">Rileva i volti delle foto senza volti</a></li>
	<li><form method="get" action="Evento.abl" style="display:inline"><input type="hidden" name="cmd" value="_startEventoScoring"><input type="hidden" name="id_evento" value="<%= id %>">
		Scoring fase <select name="fase"><option value="0">0 (fasi 1, 2, 3)</option><option value="1">1 punti foto</option><option value="2">2 target su target</option>
		<option value="3">3 volti senza scoring</option><option value="5">5 diretto sui volti</option><option value="6">6 diretto su n foto</option><option value="7">7 merge target</option></select>
		<input type="submit" value="Avvia"></form> | <a href="<%= c %>_stopScoring">Ferma lo scoring</a></li>
	<li><a href="<%= c %>_startProcessing">Avvia il dispatcher</a> | <a href="<%= c %>_stopProcessing">Ferma il dispatcher</a></li>
	<li><a href="<%= c %>_startBuildModel&fase=0">Modello: label dai gruppi</a> | <a href="<%= c %>_startBuildModel&fase=1">Modello: training</a>
		| <a href="<%= c %>_stopBuildModel">Ferma</a></li>
	<li><a href="<%= c %>_startBuildIndicizzaConModello">Indicizza i volti con il modello</a> | <a href="<%= c %>_stopIndicizzaConModello">Ferma</a></li>
	<li><form method="post" action="Evento.abl" enctype="multipart/form-data" style="display:inline"><input type="hidden" name="cmd" value="_indexFotoByCsv"><input type="hidden" name="id_evento" value="<%= id %>">
		Pettorali da CSV (filename;...;pettorali) <input type="file" name="csv"> <input type="submit" value="Importa"></form>
		| <a href="<%= c %>_exportFileIdx">Esporta l'indice (CSV)</a></li>
	<li><a href="Foto.abl?cmd=search&id_evento=<%= id %>">Foto dell'evento</a></li>
	<li><a href="Evento.abl?cmd=sqlActions&act=del&id=<%= id %>">Cancella l'evento</a></li>
</ul>
<h2>Punti foto</h2>
<table border="1">
<tr><th>Descrizione</th><th>Cartella</th><th>Foto</th><th>Stato scoring</th></tr>
<% Vectumerator<?> pfs = (Vectumerator<?>) request.getAttribute("listaPuntiFoto");
while (pfs != null && pfs.hasMoreElements()) { PuntoFoto pf = (PuntoFoto) pfs.nextElement(); %>
<tr><td><%= pf.getDescrizione() %></td><td><%= pf.getPathRelativoFoto() %></td><td><%= pf.getTotFoto() %></td><td><%= pf.getFlgStatoScoring() %></td></tr>
<% } %>
</table>
<% } %>
</body></html>
