<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The customer stamps the shop's stamp (its device data eq, s, p, c); /fpt/points/stamp completes the shop's waiting request,
     and the page goes on to save_complete (accumulations and their cancels) or use_complete (uses and their cancels). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Stamp</title></head>
<body>
<h1>Stamp</h1>
<form id="stamp" method="post">
	<input type="hidden" name="key" value="<c:out value='${key}'/>">
	<input type="hidden" name="funcKey" value="<c:out value='${funcKey}'/>">
	<input type="hidden" name="cardKey" value="<c:out value='${cardKey}'/>">
	<input type="hidden" name="client" value="<c:out value='${client}'/>">
	<label>eq <input name="eq" required></label>
	<label>s <input name="s" required></label>
	<label>p <input name="p" required></label>
	<label>c <input name="c" required></label>
	<button type="submit">Stamp</button>
</form>
<p id="message"></p>
<script>
var form = document.getElementById('stamp');
form.addEventListener('submit', function (event) {
	event.preventDefault();
	var headers = {'Accept': 'application/json', 'Content-Type': 'application/json'};
	if (form.client.value) headers['Authorization'] = 'Basic ' + btoa(form.client.value);
	var body = {key: form.key.value, cardKey: form.cardKey.value, eq: form.eq.value, s: form.s.value, p: form.p.value, c: form.c.value};
	fetch('${pageContext.request.contextPath}/fpt/points/stamp', {method: 'POST', headers: headers, body: JSON.stringify(body)})
		.then(function (response) { return response.json(); })
		.then(function (data) {
			if (data.resCd !== '0000') { document.getElementById('message').textContent = data.resMsg; return; }
			var r = data.result;
			var next = (r.trxDiv === 'DU' || r.trxDiv === 'CU') ? 'use_complete' : 'save_complete';
			var query = new URLSearchParams({key: form.key.value, funcKey: form.funcKey.value, cardKey: form.cardKey.value,
				client: form.client.value, trxDiv: r.trxDiv, trxNo: r.trxNo, p: r.p, points: r.points, shopNm: r.shopNm || ''});
			location.href = '${pageContext.request.contextPath}/fpt/user/' + next + '?' + query;
		});
});
</script>
</body>
</html>
