<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Remove a stamp</title></head>
<body>
<h1>Remove a stamp</h1>
<table border="1">
	<tr><th>Stamp</th><th>Registered</th><th></th></tr>
	<c:forEach var="stamp" items="${stamps}"><tr>
		<td><c:out value="${stamp.stampno}"/></td><td><c:out value="${stamp.regDate}"/></td>
		<td><button type="button" data-stampno="<c:out value='${stamp.stampno}'/>">Remove</button></td>
	</tr></c:forEach>
</table>
<p id="message"></p>
<p><a href="#" onclick="go('/mng/stamp/stamp', {token: token}); return false;">Stamps</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
var token = '<c:out value="${param.token}"/>';
document.querySelectorAll('button[data-stampno]').forEach(function (button) {
	button.addEventListener('click', function () {
		call('/mng/stamp/stamp_delete', {token: token, stampno: button.dataset.stampno}).then(function () { go('/mng/stamp/stamp_remove', {token: token}); });
	});
});
</script>
</body>
</html>
