<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Sample stamp card page (GET /fsc/sample?apikey=&funckey=&id=): shows the customer's card through POST /fsc/stampcard/detail,
     which takes the client's HTTP Basic credentials like every /fsc call. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Stamp card sample</title></head>
<body>
<h1>Stamp card sample</h1>
<p>Region <c:out value="${region}"/>, language <c:out value="${langCd}"/></p>
<form id="card" method="post" action="${pageContext.request.contextPath}/fsc/stampcard/detail">
	<label>API key <input name="key" value="<c:out value='${apiKey}'/>" required></label>
	<label>Card (funckey) <input name="funckey" value="<c:out value='${funcKey}'/>" required></label>
	<label>Customer <input name="id" value="<c:out value='${uuid}'/>" required></label>
	<label>Client ID <input name="clientId"></label>
	<label>Secret <input name="secret" type="password"></label>
	<button type="submit">Show my card</button>
</form>
<p id="message"></p>
<pre id="result"></pre>
<script>
document.getElementById('card').addEventListener('submit', function (event) {
	event.preventDefault();
	var form = new FormData(this), headers = {'Accept': 'application/json'};
	if (form.get('clientId')) headers.Authorization = 'Basic ' + btoa(form.get('clientId') + ':' + form.get('secret'));
	fetch(this.action, {method: 'POST', headers: headers, body: new URLSearchParams(form)})
		.then(function (response) { return response.json(); })
		.then(function (data) {
			document.getElementById('message').textContent = data.resCd === '0000' ? '' : data.resCd + ' ' + data.resMsg;
			document.getElementById('result').textContent = data.result ? JSON.stringify(data.result, null, 2) : '';
		});
});
</script>
</body>
</html>
