<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The customer's point card page. Parameters: key (service key), funcKey (point program), cardKey (the card's key from
     POST /fpt/points), client (the API client as id:secret, sent as HTTP Basic on the pages' API calls), lang. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>My points</title></head>
<body>
<h1>My points</h1>
<dl>
	<dt>Point program</dt><dd><c:out value="${pointInfo.FUNC_KEY}"/></dd>
	<dt>Card</dt><dd id="cardNo"></dd>
	<dt>Points</dt><dd id="points"></dd>
</dl>
<p id="message"></p>
<c:url var="stampUrl" value="/fpt/user/stamp_auth"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="cardKey" value="${cardKey}"/><c:param name="client" value="${client}"/></c:url>
<c:url var="listUrl" value="/fpt/user/point_list"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="cardKey" value="${cardKey}"/><c:param name="client" value="${client}"/></c:url>
<p><a id="stamp" href="${stampUrl}">Stamp at the shop</a> | <a id="list" href="${listUrl}">History</a></p>
<input type="hidden" id="cardKey" value="<c:out value='${cardKey}'/>">
<input type="hidden" id="client" value="<c:out value='${client}'/>">
<script>
var headers = {'Accept': 'application/json'};
var client = document.getElementById('client').value;
if (client) headers['Authorization'] = 'Basic ' + btoa(client);
fetch('${pageContext.request.contextPath}/fpt/points/' + encodeURIComponent(document.getElementById('cardKey').value), {headers: headers})
	.then(function (response) { return response.json(); })
	.then(function (data) {
		if (data.resCd !== '0000') { document.getElementById('message').textContent = data.resMsg; return; }
		document.getElementById('cardNo').textContent = data.result.cardNo;
		document.getElementById('points').textContent = data.result.points;
	});
</script>
</body>
</html>
