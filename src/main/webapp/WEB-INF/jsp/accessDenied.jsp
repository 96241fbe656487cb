<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<!DOCTYPE html>
<html>
<head><title>Access denied - RayMedi WebReporter</title></head>
<body>
<h1>Access denied</h1>
<p>You are not allowed to open this page (<bean:write name="MESSAGE" scope="request" ignore="true"/>).</p>
<p><a href="${pageContext.request.contextPath}/index.do">Back to the start page</a></p>
</body>
</html>
