<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="ui" uri="velverix-ui" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
form=<ui:form action="save" method="post" transactionIdAdded="true" paramMap="${params}" class="f">body</ui:form>
anchorHref=<ui:anchor href="x?a=1&b=2" title="a<b&quot;">link</ui:anchor>
anchorFormat=<ui:anchor format="item/{id}/{missing}" paramMap="${params}">formatted</ui:anchor>
anchorAction=<ui:anchor actionName="show" paramMap="${params}">action</ui:anchor>
anchorEmpty=<ui:anchor href="e"/>
img=<ui:img src="pic.png" alt="A picture"/>
provider=<ui:provider provider="greeting"/>
providerAttribute=<ui:provider provider="echo" v="from an attribute"/>
providerBody=<ui:provider provider="none">the body</ui:provider>
stylesheet=<ui:stylesheet styleSheets="a.css, b.css" media="screen"/>
inlineStyle=<ui:stylesheet media="print">p {}</ui:stylesheet>
select=<ui:selection name="s" items="1,2,3" itemNames="one, two, three" selectedItem="2" emptyItemName="none"/>
radio=<ui:selection type="radio" name="r" items="${colors}" bundlePrefix="color." selectedItem="red"/>
context=${ui:context(pageContext.request).action.id}
transactionId=${ui:transactionId(pageContext.request)}
replaceRegexp=${ui:replaceRegexp('a-b-c', '-', '+')}
message=<fmt:message key="hello"/>
part=<ui:component name="part" extra="with an attribute"/>
bare=<ui:component name="part"/>
unset=<ui:component name="unset" extra="x">the body of ${extra}</ui:component>
image=<ui:component name="image" result="dot.svg" html_alt="dot"/>
flash=<ui:component name="flash" result="binary data"/>
inline=<ui:component name="inline"/>
include=<ui:component name="include" extra="included"/>
selector=<ui:component name="selector" which="a" extra="selected"/>
