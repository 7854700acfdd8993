<%@ page import="javax.servlet.http.Cookie, com.norbevia.dispatcherJSP.jspc.JspcIncludeResponseWrapper" contentType="text/plain; charset=UTF-8" %><%--
  Greets every name value, shows the user cookie, adds a cookie and runs the footer pid.
--%><%@ include file="header.jspf" %><%
  response.addCookie(new Cookie("greeted", "yes"));
  String sUser = "(none)";
  Cookie[] vCookies = request.getCookies();
  for (int i = 0; vCookies != null && i < vCookies.length; i++)
    if (vCookies[i].getName().equals("user"))
      sUser = vCookies[i].getValue();
  String[] vNames = request.getParameterValues("name");
  for (int i = 0; vNames != null && i < vNames.length; i++) {
%>Hello, <%= vNames[i] %>!
<% } %>user cookie: <%= sUser %>
<% application.getRequestDispatcher("?pid=footer").include(request, new JspcIncludeResponseWrapper(response, out)); %>
