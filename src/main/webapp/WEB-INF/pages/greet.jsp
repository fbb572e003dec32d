<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="ui" uri="velverix-ui" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>velverix-ui example</title></head>
<body>
<h1><c:out value="${greeting}"/></h1>
<p>Your name, from the provider tag: <ui:provider provider="name">nobody</ui:provider></p>
<ui:form action="greet" method="get">
    <input type="text" name="name"/>
    <input type="submit" value="Greet"/>
</ui:form>
<p><ui:anchor actionName="text" paramMap="${param}">The greeting as text</ui:anchor></p>
</body>
</html>
