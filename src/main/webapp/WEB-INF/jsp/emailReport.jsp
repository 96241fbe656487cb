<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<!DOCTYPE html>
<html>
<head><title>E-mail report - RayMedi WebReporter</title></head>
<body>
<h1>E-mail the report <bean:write name="emailConfigForm" property="reportName" ignore="true"/></h1>
<logic:present name="sent" scope="request"><p>The report is sent.</p></logic:present>
<logic:present name="layerViewClose" scope="request"><p>This window can be closed.</p></logic:present>
<logic:present name="errormsg" scope="request"><p><bean:write name="errormsg" scope="request"/></p></logic:present>
<p>Attachment: <bean:write name="exportedFileName" scope="request" ignore="true"/>.<bean:write name="exportedFileType" scope="request" ignore="true"/></p>
<p>Mail server: <bean:write name="emailConfigForm" property="mailServerName" ignore="true"/>
  <logic:notPresent name="hostAvailable" scope="request">(no mail server outside this machine is configured)</logic:notPresent></p>

<html:form action="/emailReport" method="post">
  <html:hidden property="reportId"/>
  <html:hidden property="reportName"/>
  <html:hidden property="mailServerName"/>
  <html:hidden property="mailUserName"/>
  <input type="hidden" name="exportType" value="<bean:write name="exportedFileType" scope="request" ignore="true"/>">
  <input type="hidden" name="layerView" value="<bean:write name="layerView" scope="request" ignore="true"/>">
  <p>From: <html:text property="fromEmailId" size="50"/></p>
  <p>To: <html:text property="toEmailId" size="50"/></p>
  <p>Subject: <html:text property="subject" size="50"/></p>
  <p>Message:<br>
    <textarea name="message" rows="8" cols="60"><bean:write name="mailContent" scope="request" ignore="true"/></textarea>
  </p>
  <p><input type="submit" name="submitButton" value="Send">
     <input type="submit" name="submitButton" value="Close"></p>
</html:form>
</body>
</html>
