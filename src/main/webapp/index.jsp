<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>quamezo-face</title></head>
<body>
<h1>quamezo-face</h1>
<ul>
	<li><a href="admin/config/Users.abl?cmd=search">Utenti</a></li>
	<li><a href="admin/Evento.abl?cmd=search">Eventi</a></li>
	<li><a href="admin/Foto.abl?cmd=search">Foto</a></li>
	<li><a href="admin/FotoFace.abl?cmd=search">Visi delle foto</a></li>
	<li><a href="admin/fr/FaceRecognizer.abl?cmd=search">Riconoscitori (fr)</a></li>
	<li><a href="admin/fr/FaceDetectionMethod.abl?cmd=search">Metodi di rilevazione dei visi (fr)</a></li>
	<li><a href="admin/fr/Face.abl?cmd=search">Visi (fr)</a></li>
</ul>
<p><a href="login.abl?cmd=logout">Esci</a></p>
</body></html>
