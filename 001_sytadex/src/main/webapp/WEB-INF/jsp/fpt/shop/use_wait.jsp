<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Waits until the customer's stamp completes the request authNo (/fpt/points/auth/result). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Use points</title></head>
<body>
<h1>Use points</h1>
<p>Request <span id="authNo"><c:out value="${authNo}"/></span>: <c:out value="${point}"/></p>
<p id="status">Waiting for the customer's stamp...</p>
<c:url var="mainUrl" value="/fpt/shop/main"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="shop" value="${shop}"/><c:param name="token" value="${token}"/><c:param name="client" value="${client}"/></c:url>
<p><a href="${mainUrl}">Back</a></p>
<input type="hidden" id="client" value="<c:out value='${client}'/>">
<script>
function poll() {
	var headers = {'Accept': 'application/json', 'Content-Type': 'application/json'};
	var client = document.getElementById('client').value;
	if (client) headers['Authorization'] = 'Basic ' + btoa(client);
	fetch('${pageContext.request.contextPath}/fpt/points/auth/result', {method: 'POST', headers: headers,
			body: JSON.stringify({authNo: document.getElementById('authNo').textContent})})
		.then(function (response) { return response.json(); })
		.then(function (data) {
			if (data.resCd !== '0000') { document.getElementById('status').textContent = data.resMsg; return; }
			if (data.result.authYn === 'Y') { document.getElementById('status').textContent = 'Done.'; return; }
			if (data.result.authYn === 'C') { document.getElementById('status').textContent = 'Replaced by a newer request.'; return; }
			setTimeout(poll, 2000);
		});
}
poll();
</script>
</body>
</html>
