<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<!DOCTYPE html>
<html>
<head><title>Scheduled e-mail - RayMedi WebReporter</title></head>
<body>
<h1>Scheduled e-mail configuration</h1>
<logic:equal name="success" scope="request" value="1"><p>The e-mail configuration is saved.</p></logic:equal>
<logic:present name="warnmsg" scope="request"><p><bean:write name="warnmsg" scope="request"/></p></logic:present>

<html:form action="/schEMailConf" method="post">
  <input type="hidden" name="isSubmit" value="true">
  <p>From: <html:text property="fromEid" size="50"/></p>
  <p>Cc: <html:text property="ccEid" size="50"/></p>
  <p>Bcc: <html:text property="bccEid" size="50"/></p>
  <p>Subject: <html:text property="subject" size="50"/></p>
  <p>Status:
    <html:select property="statusId">
      <html:optionsCollection property="statusList"/>
    </html:select>
  </p>
  <p>Mail content:<br>
    <textarea name="mail_Content" rows="8" cols="60"><bean:write name="mail_Content" scope="request" ignore="true"/></textarea>
  </p>
  <p><input type="submit" value="Save"></p>
</html:form>
<p><a href="${pageContext.request.contextPath}/index.do">Start page</a></p>
</body>
</html>
