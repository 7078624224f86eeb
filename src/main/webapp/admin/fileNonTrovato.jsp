<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>File non trovato</title></head>
<body><h1>File non trovato</h1><p>Indica la foto (id_foto), il viso (id_fotoFace), il selfie (id_selfie) o la label (label, labelMd5).</p></body></html>
