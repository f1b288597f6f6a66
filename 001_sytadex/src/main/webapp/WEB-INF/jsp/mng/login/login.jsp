<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Merchant manager login</title></head>
<body>
<h1>Merchant manager</h1>
<c:if test="${not empty lang}"><p>Language: <c:out value="${lang}"/></p></c:if>
<form id="login" method="post" action="${pageContext.request.contextPath}/mng/login/loginProcess">
	<label>ID <input name="id" required></label>
	<label>Password <input name="pwd" type="password" required></label>
	<label><input name="auto" type="checkbox" value="yes"> Keep me signed in</label>
	<button type="submit">Login</button>
</form>
<p><button id="autoLogin" type="button" hidden>Continue signed in</button></p>
<p id="message"></p>
<p><a href="#" onclick="go('/mng/login/reset', {}); return false;">Forgot your password?</a></p>
<p><a href="${pageContext.request.contextPath}/mng/login/ko">한국어</a> | <a href="${pageContext.request.contextPath}/mng/login/en">English</a>
	| <a href="${pageContext.request.contextPath}/mng/login/ja">日本語</a> | <a href="${pageContext.request.contextPath}/mng/login/cn">简体中文</a>
	| <a href="${pageContext.request.contextPath}/mng/login/zh">繁體中文</a> | <a href="${pageContext.request.contextPath}/mng/login/in">Bahasa Indonesia</a></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
var autoButton = document.getElementById('autoLogin');
autoButton.hidden = !localStorage.getItem('mngAutoToken');
autoButton.addEventListener('click', function () {
	call('/mng/login/autoLogin', {autoToken: localStorage.getItem('mngAutoToken')}).then(openMain);
});
document.getElementById('login').addEventListener('submit', function (event) {
	event.preventDefault();
	call('/mng/login/loginProcess', new FormData(this)).then(function (result) {
		if (result.autoLoginToken) localStorage.setItem('mngAutoToken', result.autoLoginToken);
		openMain(result);
	});
});
</script>
</body>
</html>
