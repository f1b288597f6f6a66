<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The card's transactions (/fpt/points/list), optionally between two dates. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>History</title></head>
<body>
<h1>History</h1>
<form id="query" method="post">
	<input type="hidden" name="cardKey" value="<c:out value='${cardKey}'/>">
	<input type="hidden" name="client" value="<c:out value='${client}'/>">
	<label>From <input name="startDate" type="date" value="<c:out value='${startDate}'/>"></label>
	<label>To <input name="endDate" type="date" value="<c:out value='${endDate}'/>"></label>
	<button type="submit">Show</button>
</form>
<p>Points: <span id="points"></span></p>
<p id="message"></p>
<table border="1"><thead><tr><th>Date</th><th>Time</th><th>Type</th><th>Points</th><th>Shop</th></tr></thead><tbody id="list"></tbody></table>
<c:url var="mainUrl" value="/fpt/user/main"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="cardKey" value="${cardKey}"/><c:param name="client" value="${client}"/></c:url>
<p><a href="${mainUrl}">My points</a></p>
<script>
var form = document.getElementById('query');
function show() {
	var headers = {'Accept': 'application/json', 'Content-Type': 'application/json'};
	if (form.client.value) headers['Authorization'] = 'Basic ' + btoa(form.client.value);
	var body = {cardKey: form.cardKey.value, startDate: form.startDate.value, endDate: form.endDate.value};
	fetch('${pageContext.request.contextPath}/fpt/points/list', {method: 'POST', headers: headers, body: JSON.stringify(body)})
		.then(function (response) { return response.json(); })
		.then(function (data) {
			var list = document.getElementById('list');
			list.textContent = '';
			if (data.resCd !== '0000') { document.getElementById('message').textContent = data.resMsg; return; }
			document.getElementById('points').textContent = data.result.points;
			data.result.list.forEach(function (row) {
				var tr = list.insertRow();
				[row.date, row.time, row.type, row.sign + row.point, row.merchant || ''].forEach(function (value) {
					tr.insertCell().textContent = value;
				});
			});
		});
}
form.addEventListener('submit', function (event) { event.preventDefault(); show(); });
show();
</script>
</body>
</html>
