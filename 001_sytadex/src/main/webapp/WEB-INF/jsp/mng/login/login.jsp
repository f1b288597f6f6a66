<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Merchant manager login</title></head>
<body>
<h1>Merchant manager</h1>
<form id="login" method="post" action="${pageContext.request.contextPath}/mng/login/loginProcess">
	<label>ID <input name="id" required></label>
	<label>Password <input name="pwd" type="password" required></label>
	<label><input name="auto" type="checkbox" value="yes"> Keep me signed in</label>
	<button type="submit">Login</button>
</form>
<p id="message"></p>
<p><a href="${pageContext.request.contextPath}/mng/login/ko">한국어</a> | <a href="${pageContext.request.contextPath}/mng/login/en">English</a></p>
<script>
document.getElementById('login').addEventListener('submit', function (event) {
	event.preventDefault();
	fetch(this.action, {method: 'POST', headers: {'Accept': 'application/json'}, body: new URLSearchParams(new FormData(this))})
		.then(function (response) { return response.json(); })
		.then(function (data) {
			if (data.resCd === '0000') {
				location.href = '${pageContext.request.contextPath}/mng/main/main?token=' + encodeURIComponent(data.result.sessionToken);
			} else {
				document.getElementById('message').textContent = data.resMsg;
			}
		});
});
</script>
</body>
</html>
