<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ page import="com.rennero.raymedi.common.util.DatabaseUtil" %>
<%-- where the request brings no setting, the saved one (FROM_DATE_VALUE is yyyy-MM-dd) --%>
<%
if (request.getAttribute("selectedRowCount") == null) {
    request.setAttribute("selectedRowCount", DatabaseUtil.getProjectProperty("NO_ROWS"));
}
if (request.getAttribute("selectedFormat") == null) {
    request.setAttribute("selectedFormat", DatabaseUtil.getProjectProperty("FROM_DATE"));
}
String savedFromDate = DatabaseUtil.getProjectProperty("FROM_DATE_VALUE");
if ("".equals(request.getAttribute("datePickerDate")) && savedFromDate != null && savedFromDate.length() >= 10) {
    request.setAttribute("datePickerDate", savedFromDate.substring(8, 10) + "/" + savedFromDate.substring(5, 7) + "/" + savedFromDate.substring(0, 4));
}
%>
<!DOCTYPE html>
<html>
<head><title>Report settings - RayMedi WebReporter</title></head>
<body>
<h1>Report settings</h1>
<logic:present name="sucessup" scope="request"><p>The report settings are saved.</p></logic:present>

<form action="${pageContext.request.contextPath}/reportsetting.do" method="post">
  <p>Rows per report page:
    <select name="noofrows">
      <option value="10" ${selectedRowCount == '10' ? 'selected' : ''}>10</option>
      <option value="25" ${empty selectedRowCount or selectedRowCount == '25' ? 'selected' : ''}>25</option>
      <option value="50" ${selectedRowCount == '50' ? 'selected' : ''}>50</option>
      <option value="100" ${selectedRowCount == '100' ? 'selected' : ''}>100</option>
    </select>
  </p>
  <p>Reports start from:
    <select name="dateFilterFrom">
      <option value="Today" ${selectedFormat == 'Today' ? 'selected' : ''}>Today</option>
      <option value="Week" ${selectedFormat == 'Week' ? 'selected' : ''}>Start of this week</option>
      <option value="Month" ${selectedFormat == 'Month' ? 'selected' : ''}>Start of this month</option>
      <option value="LastWeek" ${selectedFormat == 'LastWeek' ? 'selected' : ''}>Start of last week</option>
      <option value="LastMonth" ${selectedFormat == 'LastMonth' ? 'selected' : ''}>Start of last month</option>
      <option value="LastYear" ${selectedFormat == 'LastYear' ? 'selected' : ''}>Start of last year</option>
      <option value="CalYr" ${selectedFormat == 'CalYr' ? 'selected' : ''}>Start of this calendar year</option>
      <option value="FinYr" ${selectedFormat == 'FinYr' ? 'selected' : ''}>Start of this financial year (1 April)</option>
      <option value="LastWeekFT" ${selectedFormat == 'LastWeekFT' ? 'selected' : ''}>7 days ago</option>
      <option value="LastMonthFT" ${selectedFormat == 'LastMonthFT' ? 'selected' : ''}>30 days ago</option>
      <option value="LastYearFT" ${selectedFormat == 'LastYearFT' ? 'selected' : ''}>One year ago</option>
      <option value="Custom" ${selectedFormat == 'Custom' ? 'selected' : ''}>Custom date (below)</option>
    </select>
  </p>
  <p>Custom from date (dd/MM/yyyy):
    <input type="text" name="fromdateval" value="<bean:write name="datePickerDate" scope="request" ignore="true"/>">
  </p>
  <p><input type="submit" name="submitButton" value="Save"></p>
</form>
<p><a href="${pageContext.request.contextPath}/index.do">Start page</a></p>
</body>
</html>
