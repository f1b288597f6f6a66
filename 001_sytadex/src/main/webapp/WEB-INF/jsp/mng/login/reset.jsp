<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Reset password</title></head>
<body>
<h1>Reset password</h1>
<p>A link to set a new password is sent to the account's mail address.</p>
<form id="reset">
	<label>ID <input name="id" required></label>
	<button type="submit">Send mail</button>
</form>
<p id="message"></p>
<p><a href="${pageContext.request.contextPath}/mng/login">Login</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
document.getElementById('reset').addEventListener('submit', function (event) {
	event.preventDefault();
	call('/mng/login/reset_sendMail', new FormData(this)).then(function () {
		document.getElementById('message').textContent = 'The mail has been sent.';
	});
});
</script>
</body>
</html>
