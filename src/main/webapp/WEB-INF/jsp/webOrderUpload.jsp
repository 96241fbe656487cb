<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- a download has already written the file as the answer: nothing to add --%>
<% if ("download".equals(request.getAttribute("resultType")) && request.getAttribute("fail") == null) { return; } %>
<!DOCTYPE html>
<html>
<head><title>Web order upload - RayMedi WebReporter</title></head>
<body>
<h1>Web order upload</h1>
<p><a href="${pageContext.request.contextPath}/webOrderUpload.do?submitButton=showUpload">Upload a file</a>
 | <a href="${pageContext.request.contextPath}/webOrderUpload.do?submitButton=showUploadedlist">Uploaded files</a>
 | <a href="${pageContext.request.contextPath}/index.do">Start page</a></p>
<logic:notEmpty name="cusCode" scope="request"><p>Customer: <bean:write name="cusCode" scope="request"/> <bean:write name="cusName" scope="request" ignore="true"/></p></logic:notEmpty>
<logic:present name="cusType" scope="request"><p>Signed in as: <bean:write name="cusType" scope="request"/> <bean:write name="cusTypeId" scope="request" ignore="true"/></p></logic:present>

<logic:equal name="resultType" scope="request" value="showUpload">
  <logic:present name="success" scope="request"><p>The file is uploaded.</p></logic:present>
  <logic:present name="error_filename" scope="request"><p><bean:write name="error_filename" scope="request"/></p></logic:present>
  <logic:present name="error_ftype" scope="request"><p><bean:write name="error_ftype" scope="request"/></p></logic:present>
  <logic:present name="error_upload" scope="request"><p><bean:write name="error_upload" scope="request"/></p></logic:present>
  <html:form action="/webOrderUpload" method="post" enctype="multipart/form-data">
    <input type="hidden" name="cusCode" value="<bean:write name="cusCode" scope="request" ignore="true"/>">
    <input type="hidden" name="cusName" value="<bean:write name="cusName" scope="request" ignore="true"/>">
    <p>File type:
      <html:select property="fType">
        <html:optionsCollection property="fileTypes"/>
      </html:select>
    </p>
    <p>File: <html:file property="theFile"/></p>
    <p><input type="submit" name="submitButton" value="Upload"></p>
  </html:form>
</logic:equal>

<logic:equal name="resultType" scope="request" value="showUploadedlist">
  <p>Files: <bean:write name="totalRecord" scope="request" ignore="true"/></p>
  <logic:present name="results" scope="request">
  <table border="1">
    <tr><th>Id</th><th>Customer</th><th>Name</th><th>File type</th><th>File</th><th>IP address</th><th>Uploaded</th><th></th></tr>
    <logic:iterate name="results" property="rows" id="row" scope="request">
    <tr>
      <td><bean:write name="row" property="WO_ID"/></td>
      <td><bean:write name="row" property="WO_CUSTOMER_ID"/></td>
      <td><bean:write name="row" property="NAME"/></td>
      <td><bean:write name="row" property="WO_FILETYPE_NAME"/></td>
      <td><bean:write name="row" property="WO_FILE_NAME"/></td>
      <td><bean:write name="row" property="WO_IPADDRESS" ignore="true"/></td>
      <td><bean:write name="row" property="WO_UPLOAD_DATE" ignore="true"/></td>
      <td><a href="${pageContext.request.contextPath}/webOrderUpload.do?submitButton=download&amp;uploadId=<bean:write name="row" property="WO_ID"/>&amp;selCustId=<bean:write name="row" property="WO_CUSTOMER_ID"/>">Download</a></td>
    </tr>
    </logic:iterate>
  </table>
  </logic:present>
</logic:equal>

<logic:equal name="resultType" scope="request" value="download">
  <logic:present name="fail" scope="request"><p>The file is no longer there.</p></logic:present>
</logic:equal>
</body>
</html>
