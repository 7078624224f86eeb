<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="it.quamezo.face.FotoFace" %><!DOCTYPE html>
<html><head><title>Viso</title></head>
<body>
<h1>Viso</h1>
<p><a href="FotoFace.abl?cmd=search&act=back">Elenco</a></p>
<%@ include file="/WEB-INF/messaggi.jspf" %>
<% FotoFace ff = (FotoFace) request.getAttribute("bean"); long i = ff.getId_fotoFace(); %>
<p><img src="GetFile.abl?id_fotoFace=<%= i %>" width="120">
	<% if (ff.getLabel() > 0) { %><img src="GetFile.abl?label=<%= ff.getLabel() %>" width="60" title="label <%= ff.getLabel() %>"><% } %></p>
<p>Foto <a href="Foto.abl?cmd=showBean&id_foto=<%= ff.getId_foto() %>"><%= ff.getFoto().getFileName() %></a>, md5 <%= ff.getMd5() %>,
	riconosciuto come <%= ff.getPredictedLabelLBPH() %> (<%= ff.getConfidenceLBPH() %>)</p>
<form method="post" action="FotoFace.abl">
	<input type="hidden" name="cmd" value="sqlActions">
	<input type="hidden" name="id" value="<%= i %>">
	<p>Riquadro <%= ff.getFaceTopVx() %>,<%= ff.getFaceTopVy() %> - <%= ff.getFaceBottomVx() %>,<%= ff.getFaceBottomVy() %>
		(si sposta dalla <a href="Foto.abl?cmd=showBean&id_foto=<%= ff.getId_foto() %>">foto</a>)</p>
	<p>Pettorale <input name="pettorale" value="<%= ff.getPettorale() %>"></p>
	<p>Label <input name="label" value="<%= ff.getLabel() %>"> Training ok <input name="flgTrainingOk" size="2" value="<%= ff.getFlgTrainingOk() %>">
		Blocco <input name="flgLock" size="2" value="<%= ff.getFlgLock() %>"></p>
	<p><input type="submit" value="Salva"></p>
</form>
<p><a href="FotoFace.abl?cmd=_deleteFotoFaceCR&id_fotoFace=<%= i %>&id_evento=<%= ff.getFoto().getId_evento() %>">Cancella</a></p>
</body></html>
