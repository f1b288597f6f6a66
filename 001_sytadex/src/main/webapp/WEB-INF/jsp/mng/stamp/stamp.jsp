<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Stamps</title></head>
<body>
<h1>Stamps</h1>
<table border="1">
	<tr><th>Stamp</th><th>Registered</th></tr>
	<c:forEach var="stamp" items="${stamps}"><tr>
		<td><a href="#" onclick="go('/mng/stamp/stamp_select', {token: token, stampno: this.textContent}); return false;"><c:out value="${stamp.stampno}"/></a></td>
		<td><c:out value="${stamp.regDate}"/></td>
	</tr></c:forEach>
</table>
<p><a href="#" onclick="go('/mng/stamp/stamp_check', {token: token}); return false;">Register a stamp</a>
	| <a href="#" onclick="go('/mng/stamp/stamp_remove', {token: token}); return false;">Remove a stamp</a>
	| <a href="${pageContext.request.contextPath}/mng/main/main?token=<c:out value='${param.token}'/>">Main</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>var token = '<c:out value="${param.token}"/>';</script>
</body>
</html>
