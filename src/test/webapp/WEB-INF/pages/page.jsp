<%@ page contentType="text/plain; charset=UTF-8" %><%@ taglib prefix="ui" uri="velverix-ui" %>
fixedList=${fixedList[0]}${fixedList[1]}${fixedList[2]}
site=${site}
needed=${needed}
appFixed=${appFixed + 1}
appWho=${appWho}
errors=<ui:error errorPrefix="[" errorSuffix="]"/>
