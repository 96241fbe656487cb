<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<!DOCTYPE html>
<html>
<head><title>Home - RayMedi WebReporter</title></head>
<body>
<h1>Home</h1>
<%@ include file="/WEB-INF/jsp/menu.jspf" %>
</body>
</html>
