<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<!DOCTYPE html>
<html>
<head><title>RayMedi WebReporter</title><meta name="viewport" content="width=device-width, initial-scale=1"></head>
<body>
<h1>RayMedi WebReporter (smart reports, mobile)</h1>
<%@ include file="/WEB-INF/jsp/menu.jspf" %>
<p><a href="${pageContext.request.contextPath}/SrMenuServlet">Smart report menu (JSON)</a></p>
</body>
</html>
