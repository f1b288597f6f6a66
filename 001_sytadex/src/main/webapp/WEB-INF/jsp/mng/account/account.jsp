<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Accounts</title></head>
<body>
<h1>Accounts</h1>
<p><c:out value="${name}"/> - <c:out value="${id}"/> (<c:out value="${type}"/>, since <c:out value="${regDate}"/>)</p>
<table border="1">
	<tr><th>Sub-account</th><th>Registered</th></tr>
	<c:forEach var="sub" items="${subAccounts}"><tr><td><c:out value="${sub.id}"/></td><td><c:out value="${sub.regDate}"/></td></tr></c:forEach>
</table>
<h2>Add an account</h2>
<form id="insert">
	<input type="hidden" name="brand" value="<c:out value='${brand}'/>">
	<input type="hidden" name="merchant" value="<c:out value='${merchant}'/>">
	<label>ID (mail address) <input name="id" required></label>
	<button type="submit">Add</button>
</form>
<p id="message"></p>
<p><a href="#" onclick="go('/mng/account/account_remove', {token: token}); return false;">Remove accounts</a>
	| <a href="${pageContext.request.contextPath}/mng/main/main?token=<c:out value='${param.token}'/>">Main</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
var token = '<c:out value="${param.token}"/>';
document.getElementById('insert').addEventListener('submit', function (event) {
	event.preventDefault();
	var data = new FormData(this);
	data.append('token', token);
	call('/mng/account/account_insert', data).then(function () { go('/mng/account/account', {token: token}); });
});
</script>
</body>
</html>
