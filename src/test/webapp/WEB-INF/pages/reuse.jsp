<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ui" uri="velverix-ui" %>
link=<ui:anchor actionName="next" paramMap="${param}">n</ui:anchor>
form=<ui:form action="save" paramMap="${param}"></ui:form>
anchor=<ui:anchor href="${param.href}" format="${param.format}">a</ui:anchor>
img=<ui:img src="${param.href}" format="${param.format}"/>
style=<ui:stylesheet styleSheets="${param.css}">p {}</ui:stylesheet>
select=<ui:selection type="${param.type}" name="t" items="1"/>
