<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.face.*, it.quamezo.dm.FaceDetectionMethod" %><!DOCTYPE html>
<html><head><title>Foto</title></head>
<body>
<h1>Foto</h1>
<p><a href="Foto.abl?cmd=search&act=back">Elenco</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% Foto f = (Foto) request.getAttribute("bean"); long id = f.getId_foto(); long ev = f.getId_evento();
	String q = "id_foto=" + id + "&id_evento=" + ev + "&id_faceRecognizer=" + f.getEvento().getId_faceRecognizer(); %>
<form method="post" action="Foto.abl">
	<input type="hidden" name="cmd" value="sqlActions">
	<input type="hidden" name="id" value="<%= id %>">
	<p>File <%= f.getFileName() %> (evento <%= ev %>, punto foto <%= f.getId_puntoFoto() %>), md5 <%= f.getMd5() %>, visi <%= f.getNumOfFaces() %></p>
	<p>Pettorali <input name="pettorali" value="<%= f.getPettorali() %>"></p>
	<p>Metodo di rilevazione <select name="id_faceDetectionMethod"><option value="0">(del punto foto / evento)</option>
	<% Vectumerator<?> vm = (Vectumerator<?>) request.getAttribute("listaFaceDetectionMethod"); while (vm != null && vm.hasMoreElements()) { FaceDetectionMethod m = (FaceDetectionMethod) vm.nextElement(); %>
		<option value="<%= m.getId_faceDetectionMethod() %>" <%= m.getId_faceDetectionMethod() == f.getId_faceDetectionMethod() ? "selected" : "" %>><%= m.getCodice() %> <%= m.getDescrizione() %></option><% } %></select></p>
	<p><input type="submit" value="Salva"> <button name="act2" value="prev">&lt; Salva e precedente</button> <button name="act2" value="next">Salva e successiva &gt;</button>
		<button name="cmd" value="_fotoFaceFr">Salva e rileva i visi</button></p>
</form>
<form method="post" action="Foto.abl" id="add">
	<input type="hidden" name="cmd" value="_addFace"><input type="hidden" name="id_foto" value="<%= id %>">
	<p>Clic sulla foto per aggiungere un viso, o centro X <input name="centerX" id="cx" size="4"> Y <input name="centerY" id="cy" size="4"> (su 600 di larghezza) <input type="submit" value="Aggiungi viso"></p>
</form>
<img src="GetFile.abl?id_foto=<%= id %>" width="600" onclick="var r=this.getBoundingClientRect();document.getElementById('cx').value=Math.round(event.clientX-r.left);document.getElementById('cy').value=Math.round(event.clientY-r.top);document.getElementById('add').submit();">
<h2>Visi</h2>
<table border="1">
<tr><th></th><th>Riquadro</th><th>Sposta / ridimensiona</th><th>Pettorale</th><th>Label</th><th>Training</th><th>Riconoscimento</th><th></th></tr>
<% Vectumerator<?> vf = (Vectumerator<?>) request.getAttribute("listFotoFace"); while (vf != null && vf.hasMoreElements()) { FotoFace ff = (FotoFace) vf.nextElement(); long i = ff.getId_fotoFace(); String p = "Foto.abl?id_fotoFace=" + i + "&" + q; %>
<tr><td><img src="GetFile.abl?id_fotoFace=<%= i %>" width="80"><br><%= i %></td>
	<td>(<%= ff.getFaceTopVx() %>,<%= ff.getFaceTopVy() %>) - (<%= ff.getFaceBottomVx() %>,<%= ff.getFaceBottomVy() %>)</td>
	<td>X <a href="<%= p %>&cmd=_moveFaceX&moveXYBy=-10">-10</a> <a href="<%= p %>&cmd=_moveFaceX&moveXYBy=10">+10</a>
		Y <a href="<%= p %>&cmd=_moveFaceY&moveXYBy=-10">-10</a> <a href="<%= p %>&cmd=_moveFaceY&moveXYBy=10">+10</a>
		Lato <a href="<%= p %>&cmd=_resizeFace&resizeBy=-5">-5</a> <a href="<%= p %>&cmd=_resizeFace&resizeBy=5">+5</a></td>
	<td><form method="post" action="Foto.abl"><input type="hidden" name="cmd" value="_saveFotoFacePettorale"><input type="hidden" name="id_fotoFace" value="<%= i %>">
		<input name="pettorale_<%= i %>" size="5" value="<%= ff.getPettorale() %>"><input type="submit" value="Salva"></form></td>
	<td><% if (ff.getLabel() > 0) { %><img src="GetFile.abl?label=<%= ff.getLabel() %>" width="40"><% } %>
		<form method="post" action="Foto.abl"><input type="hidden" name="cmd" value="_saveFotoFaceLabel"><input type="hidden" name="id_fotoFace" value="<%= i %>"><input type="hidden" name="id_evento" value="<%= ev %>">
		<input name="label_<%= i %>" size="5" value="<%= ff.getLabel() %>"><input type="submit" value="Salva label"></form>
		<a href="<%= p %>&cmd=_addNewLabel">Nuova label</a>
		<form method="post" action="Foto.abl"><input type="hidden" name="cmd" value="_changeAllLabel"><input type="hidden" name="id_fotoFace" value="<%= i %>"><input type="hidden" name="id_evento" value="<%= ev %>">
		<input name="changeLabel" size="5"><input type="submit" value="Cambia a tutti"></form></td>
	<td>ok <%= ff.getFlgTrainingOk() %> <a href="<%= p %>&cmd=_switchTrainingOk">cambia</a>, lock <%= ff.getFlgTrainingLock() %>
		<form method="post" action="Foto.abl"><input type="hidden" name="cmd" value="_cambiaFlgLock"><input type="hidden" name="id_fotoFace" value="<%= i %>">
		blocco <input name="flgLock_<%= i %>" size="2" value="<%= ff.getFlgLock() %>"><input type="submit" value="Salva"></form></td>
	<td>label <%= ff.getPredictedLabelLBPH() %> (<%= ff.getConfidenceLBPH() %>) <a href="<%= p %>&cmd=_recognizeFotoFace">Riconosci</a>
		<a href="<%= p %>&cmd=_recognizeFotoFaceCR">Riconosci e torna all'elenco</a></td>
	<td><a href="<%= p %>&cmd=_deleteFotoFace">Cancella</a> <a href="<%= p %>&cmd=_deleteFotoFaceCR">Cancella e torna all'elenco</a></td></tr>
<% } %>
</table>
<h2>Legami face score</h2>
<table border="1"><tr><th>Id</th><th>Viso</th><th>Viso target</th><th>Selfie</th><th>Score</th><th></th></tr>
<% Vectumerator<?> vs = f.findFacesScore(); while (vs.hasMoreElements()) { FaceScore s = (FaceScore) vs.nextElement(); %>
<tr><td><%= s.getId_faceScore() %></td><td><%= s.getId_fotoFace() %></td><td><%= s.getId_fotoFace2() %></td><td><%= s.getId_selfie() %></td><td><%= s.getScore() %></td>
	<td><a href="Foto.abl?cmd=_cancellaLegameFaceScore&id_faceScore=<%= s.getId_faceScore() %>&id_evento=<%= ev %>">Cancella</a></td></tr>
<% } %>
</table>
</body></html>
