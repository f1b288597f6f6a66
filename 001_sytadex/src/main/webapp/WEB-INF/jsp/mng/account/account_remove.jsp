<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Remove accounts</title></head>
<body>
<h1>Remove accounts</h1>
<form id="delete">
	<table border="1">
		<tr><th>Sub-account</th><th>Registered</th><th>Remove</th></tr>
		<c:forEach var="sub" items="${subAccounts}"><tr>
			<td><c:out value="${sub.id}"/><input type="hidden" name="subId" value="<c:out value='${sub.id}'/>"></td>
			<td><c:out value="${sub.regDate}"/></td>
			<td><select name="checkYn"><option value="N">Keep</option><option value="Y">Remove</option></select></td>
		</tr></c:forEach>
	</table>
	<button type="submit">Remove</button>
</form>
<p id="message"></p>
<p><a href="#" onclick="go('/mng/account/account', {token: token}); return false;">Accounts</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
var token = '<c:out value="${param.token}"/>';
document.getElementById('delete').addEventListener('submit', function (event) {
	event.preventDefault();
	var data = new FormData(this);
	data.append('token', token);
	call('/mng/account/account_delete', data).then(function () { go('/mng/account/account_remove', {token: token}); });
});
</script>
</body>
</html>
