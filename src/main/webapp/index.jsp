<%-- The application's start page is the index action --%>
<% response.sendRedirect(request.getContextPath() + "/index.do"); %>
