<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.util.Vectumerator, it.quamezo.face.*" %><!DOCTYPE html>
<html><head><title>Visi</title></head>
<body>
<h1>Visi</h1>
<p><a href="<%= request.getContextPath() %>/">Home</a> | <a href="Foto.abl?cmd=search">Foto</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% FotoFaceCR CR = (FotoFaceCR) request.getAttribute("CR"); if (CR == null) CR = new FotoFaceCR();
	long ev = CR.getId_evento(); long frz = CR.getId_faceRecognizer() > 0 || ev <= 0 ? CR.getId_faceRecognizer() : CR.getEvento().getId_faceRecognizer();
	String q = "id_evento=" + ev + "&id_faceRecognizer=" + frz; %>
<form method="get" action="FotoFace.abl">
	<input type="hidden" name="cmd" value="search">
	Evento <select name="id_evento"><option value="0"></option>
	<% Vectumerator<?> ve = (Vectumerator<?>) request.getAttribute("listaEvento"); while (ve != null && ve.hasMoreElements()) { Evento e = (Evento) ve.nextElement(); %>
		<option value="<%= e.getId_evento() %>" <%= e.getId_evento() == ev ? "selected" : "" %>><%= e.getId_evento() %> <%= e.getDescrizioneEvento() %></option><% } %></select>
	Nome file <input name="fileName" value="<%= CR.getFileName() %>">
	Pettorale <input name="pettorale" size="5" value="<%= CR.getPettorale() %>">
	Label <input name="label" size="5" value="<%= CR.getLabel() %>">
	Training ok (-1/0/1) <input name="flgTrainingOk" size="2" value="<%= CR.getFlgTrainingOk() %>">
	Riconoscitore <select name="id_faceRecognizer"><option value="0"></option>
	<% Vectumerator<?> vr = (Vectumerator<?>) request.getAttribute("listaFaceRecognizer"); while (vr != null && vr.hasMoreElements()) { FaceRecognizer r = (FaceRecognizer) vr.nextElement(); %>
		<option value="<%= r.getId_faceRecognizer() %>" <%= r.getId_faceRecognizer() == CR.getId_faceRecognizer() ? "selected" : "" %>><%= r.getCodice() %></option><% } %></select>
	Pagina <input name="pageNumber" size="3" value="<%= request.getParameter("pageNumber") == null ? 1 : request.getParameter("pageNumber") %>">
	<input type="submit" value="Cerca">
</form>
<p>Evento <%= ev %>:
	<a href="FotoFace.abl?cmd=_startTraining&<%= q %>">Training (fr)</a>
	| <a href="FotoFace.abl?cmd=_startRecognizer&<%= q %>">Riconoscimento (fr)</a>
	| <a href="FotoFace.abl?cmd=_startBuildRecognizer&<%= q %>">Build recognizer</a>
	| <a href="FotoFace.abl?cmd=_stopBuildRecognizer&<%= q %>">Stop build</a>
	| <a href="FotoFace.abl?cmd=_ricalcolaSelfieFotoFace&<%= q %>">Ricalcola i feature vector dei selfie</a>
	| <a href="FotoFace.abl?cmd=_searchSelfie&<%= q %>">Cerca (selfie)</a></p>
<% Vectumerator<?> vec = (Vectumerator<?>) request.getAttribute("list"); %>
<p>Visi trovati: <%= vec == null ? 0 : vec.getTotNumberOfRecords() %></p>
<table border="1">
<tr><th></th><th>Foto</th><th>Pettorale</th><th>Label (solo qui)</th><th>Training</th><th>Riconoscimento</th><th></th></tr>
<% while (vec != null && vec.hasMoreElements()) { FotoFace ff = (FotoFace) vec.nextElement(); long i = ff.getId_fotoFace(); String p = "FotoFace.abl?id_fotoFace=" + i + "&" + q; %>
<tr><td><a href="FotoFace.abl?cmd=showBean&id_fotoFace=<%= i %>"><img src="GetFile.abl?id_fotoFace=<%= i %>" width="80"><br><%= i %></a></td>
	<td><a href="Foto.abl?cmd=showBean&id_foto=<%= ff.getId_foto() %>"><%= ff.getFoto().getFileName() %></a></td>
	<td><form method="post" action="FotoFace.abl"><input type="hidden" name="cmd" value="_saveFotoFacePettorale"><input type="hidden" name="id_fotoFace" value="<%= i %>">
		<input name="pettorale_<%= i %>" size="5" value="<%= ff.getPettorale() %>"><input type="submit" value="Salva"></form></td>
	<td><form method="post" action="FotoFace.abl"><input type="hidden" name="cmd" value="_saveFotoFaceLabel"><input type="hidden" name="id_fotoFace" value="<%= i %>">
		<input name="label_<%= i %>" size="5" value="<%= ff.getLabel() %>"><input type="submit" value="Salva"></form></td>
	<td>ok <%= ff.getFlgTrainingOk() %> <a href="<%= p %>&cmd=_switchTrainingOk">cambia</a></td>
	<td>label <%= ff.getPredictedLabelLBPH() %> (<%= ff.getConfidenceLBPH() %>) <a href="<%= p %>&cmd=_recognizeFotoFaceCR">Riconosci</a></td>
	<td><a href="<%= p %>&cmd=_deleteFotoFaceCR">Cancella</a></td></tr>
<% } %>
</table>
</body></html>
