<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Merchant manager login (demo)</title></head>
<body>
<h1>Merchant manager (demo)</h1>
<form id="login">
	<label>ID <input name="id" value="manager@demo.test" required></label>
	<label>Password <input name="pwd" type="password" required></label>
	<button type="submit">Login</button>
</form>
<p id="message"></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
document.getElementById('login').addEventListener('submit', function (event) {
	event.preventDefault();
	call('/mng/login/loginProcess', new FormData(this)).then(openMain);
});
</script>
</body>
</html>
