<%@ page contentType="text/html; charset=UTF-8" %>[part ${partVar} ${extra}]
