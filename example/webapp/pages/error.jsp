<%@ page contentType="text/plain; charset=UTF-8" %>Sorry: <%= exception != null ? exception.getMessage() : "no error" %>
