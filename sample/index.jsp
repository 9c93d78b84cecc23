<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<h1>Jasper plug-in sample</h1>
<p>Served at <%= new java.util.Date() %>.</p>
<%@ include file="fragment.jspf" %>
</body>
</html>
