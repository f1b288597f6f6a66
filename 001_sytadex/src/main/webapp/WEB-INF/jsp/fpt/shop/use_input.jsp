<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Registers the shop's request (/fpt/points/auth, trx DU) that the customer's stamp completes, then waits on use_wait. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Use points</title></head>
<body>
<h1>Use points</h1>
<p id="shopNm"></p>
<form id="request" method="post" action="${pageContext.request.contextPath}/fpt/shop/use_wait">
	<input type="hidden" name="key" value="<c:out value='${key}'/>">
	<input type="hidden" name="funcKey" value="<c:out value='${funcKey}'/>">
	<input type="hidden" name="shop" value="<c:out value='${shop}'/>">
	<input type="hidden" name="token" value="<c:out value='${token}'/>">
	<input type="hidden" name="client" value="<c:out value='${client}'/>">
	<input type="hidden" name="authNo">
	<label>Points to use <input name="point" type="number" min="0" step="any" required></label>
	<button type="submit">Request the customer's stamp</button>
</form>
<p id="message"></p>
<script>
var form = document.getElementById('request');
function api(path, body) {
	var headers = {'Accept': 'application/json', 'Content-Type': 'application/json'};
	if (form.client.value) headers['Authorization'] = 'Basic ' + btoa(form.client.value);
	return fetch('${pageContext.request.contextPath}' + path, {method: 'POST', headers: headers, body: JSON.stringify(body)})
		.then(function (response) { return response.json(); });
}
api('/fpt/shop/info', {key: form.key.value, shop: form.shop.value}).then(function (data) {
	if (data.result) document.getElementById('shopNm').textContent = data.result.shopNm || '';
});
form.addEventListener('submit', function (event) {
	event.preventDefault();
	api('/fpt/points/auth', {key: form.key.value, token: form.token.value, funcKey: form.funcKey.value, trx: 'DU', point: form.point.value})
		.then(function (data) {
			if (data.resCd !== '0000') { document.getElementById('message').textContent = data.resMsg; return; }
			form.authNo.value = data.result.authNo;
			form.submit();
		});
});
</script>
</body>
</html>
