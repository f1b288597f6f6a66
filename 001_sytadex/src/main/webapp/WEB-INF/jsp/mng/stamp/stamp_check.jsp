<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Register a stamp</title></head>
<body>
<h1>Register a stamp</h1>
<form method="post" action="${pageContext.request.contextPath}/mng/stamp/stamp_regist">
	<input type="hidden" name="token" value="<c:out value='${param.token}'/>">
	<label>Stamp number (on the back of the stamp) <input name="stampno" required></label>
	<button type="submit">Next</button>
</form>
<p><a href="#" onclick="go('/mng/stamp/stamp', {token: '<c:out value="${param.token}"/>'}); return false;">Stamps</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
</body>
</html>
