<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Documento non disponibile</title></head>
<body><h1>Documento non disponibile</h1><p><a href="<%= request.getContextPath() %>/login.jsp">Accedi</a></p></body></html>
