<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Stamp</title></head>
<body>
<h1>Stamp <c:out value="${stampno}"/></h1>
<dl>
	<dt>Registered</dt><dd><c:out value="${regDate}"/></dd>
	<dt>Status</dt><dd><c:out value="${status}"/></dd>
</dl>
<p><a href="#" onclick="go('/mng/stamp/stamp', {token: '<c:out value="${param.token}"/>'}); return false;">Stamps</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
</body>
</html>
