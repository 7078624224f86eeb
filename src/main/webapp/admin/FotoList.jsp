<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.face.*" %><!DOCTYPE html>
<html><head><title>Foto</title></head>
<body>
<h1>Foto</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a> | <a href="FotoFace.abl?cmd=search">Visi</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% FotoCR CR = (FotoCR) request.getAttribute("CR"); if (CR == null) CR = new FotoCR();
	long ev = CR.getId_evento(); long frz = CR.getId_faceRecognizer() > 0 || ev <= 0 ? CR.getId_faceRecognizer() : CR.getEvento().getId_faceRecognizer();
	String q = "id_evento=" + ev + "&id_faceRecognizer=" + frz;
	Selfie selfie = (Selfie) session.getAttribute("selfie"); %>
<form method="get" action="Foto.abl">
	<input type="hidden" name="cmd" value="search">
	Evento <select name="id_evento"><option value="0"></option>
	<% Vectumerator<?> ve = (Vectumerator<?>) request.getAttribute("listaEvento"); while (ve != null && ve.hasMoreElements()) { Evento e = (Evento) ve.nextElement(); %>
		<option value="<%= e.getId_evento() %>" <%= e.getId_evento() == ev ? "selected" : "" %>><%= e.getId_evento() %> <%= e.getDescrizioneEvento() %></option><% } %></select>
	Nome file <input name="fileName" value="<%= CR.getFileName() %>">
	Con visi (-1 tutte, 0 no, 1 si) <input name="flgWithFaces" size="2" value="<%= CR.getFlgWithFaces() %>">
	Riconoscitore <select name="id_faceRecognizer"><option value="0"></option>
	<% Vectumerator<?> vr = (Vectumerator<?>) request.getAttribute("listaFaceRecognizer"); while (vr != null && vr.hasMoreElements()) { FaceRecognizer r = (FaceRecognizer) vr.nextElement(); %>
		<option value="<%= r.getId_faceRecognizer() %>" <%= r.getId_faceRecognizer() == CR.getId_faceRecognizer() ? "selected" : "" %>><%= r.getCodice() %></option><% } %></select>
	Pagina <input name="pageNumber" size="3" value="<%= request.getParameter("pageNumber") == null ? 1 : request.getParameter("pageNumber") %>">
	<input type="submit" value="Cerca">
</form>
<p>Evento <%= ev %>:
	<a href="Foto.abl?cmd=_startTraining&<%= q %>">Training (fr)</a>
	| <a href="Foto.abl?cmd=_startRecognizer&<%= q %>">Riconoscimento (fr)</a>
	| <a href="Foto.abl?cmd=_startBuildRecognizer&<%= q %>">Build recognizer</a>
	| <a href="Foto.abl?cmd=_stopBuildRecognizer&<%= q %>">Stop build</a>
	| <a href="Foto.abl?cmd=_calcolaPettorali&<%= q %>">CSV dei pettorali</a></p>
<h2>Ricerca per selfie</h2>
<% if (selfie != null) { %>
<p><img src="GetFile.abl?id_selfie=<%= selfie.getId_selfie() %>" width="120"> Selfie <%= selfie.getId_selfie() %>, stato: <%= selfie.getStatus() %>
	<a href="Foto.abl?cmd=search&id_evento=<%= ev %>">Aggiorna le foto trovate</a>
	| <a href="Foto.abl?cmd=_checkSelfie">Controlla la ricerca</a>
	| <a href="Foto.abl?cmd=_elaboraSelfie&<%= q %>">Elabora (zoo, vecchio)</a>
	| <a href="Foto.abl?cmd=_stopElaboraSelfie&<%= q %>">Stop elaborazione</a>
	| <a href="Foto.abl?cmd=_cancellaSelfie&<%= q %>">Togli il selfie</a></p>
<% } %>
<form method="post" action="Foto.abl" enctype="multipart/form-data">
	<input type="hidden" name="id_evento" value="<%= ev %>">
	Selfie <input type="file" name="file_1" accept="image/*">
	<select name="cmd"><option value="_caricaSelfie">Carica (zoo, evento di MODGARA)</option>
		<option value="_caricaSelfieOld">Carica (Google Vision)</option>
		<option value="_caricaSelfieOld2">Carica come foto di ricerca (Google Vision)</option></select>
	<input type="submit" value="Carica">
</form>
<p><% if (session.getAttribute("_SELFIE_FOTO") != null) { %>Selfie (Google Vision) caricato: <%= session.getAttribute("_SELFIE_FACE_ORIG_FILENAME") %>
	<a href="Foto.abl?cmd=_elaboraSelfieOld&<%= q %>">Confronta i punti del viso</a> | <% } %>
	<a href="Foto.abl?cmd=_ricalcolaSelfieFotoFace&<%= q %>">Ricalcola i feature vector dei selfie</a></p>
<% Vectumerator<?> vec = (Vectumerator<?>) request.getAttribute("list"); %>
<p>Foto trovate: <%= vec == null ? 0 : vec.getTotNumberOfRecords() %></p>
<table border="1">
<tr><th></th><th>File</th><th>Visi</th><th>Pettorali</th><th>Md5</th></tr>
<% while (vec != null && vec.hasMoreElements()) { Foto f = (Foto) vec.nextElement(); %>
<tr><td><img src="GetFile.abl?id_foto=<%= f.getId_foto() %>" width="120"></td>
	<td><a href="Foto.abl?cmd=showBean&id_foto=<%= f.getId_foto() %>"><%= f.getFileName() %></a></td>
	<td><%= f.getNumOfFaces() %></td><td><%= f.getPettorali() %></td><td><%= f.getMd5() %></td></tr>
<% } %>
</table>
</body></html>
