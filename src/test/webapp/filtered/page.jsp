<%@ page contentType="text/plain" %>passed down the chain
