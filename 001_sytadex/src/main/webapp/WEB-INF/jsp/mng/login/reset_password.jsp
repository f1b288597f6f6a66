<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>New password</title></head>
<body>
<h1>New password</h1>
<form id="setup">
	<input type="hidden" name="sendSeq" value="<c:out value='${param.sendSeq}'/>">
	<label>New password <input name="pwd" type="password" required></label>
	<button type="submit">Save</button>
</form>
<p id="message"></p>
<p><a href="${pageContext.request.contextPath}/mng/login">Login</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
document.getElementById('setup').addEventListener('submit', function (event) {
	event.preventDefault();
	call('/mng/login/reset_passwordSetup', new FormData(this)).then(function () {
		document.getElementById('message').textContent = 'The password has been changed.';
	});
});
</script>
</body>
</html>
