<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Stamp roulette spins</title></head>
<body>
<h1>Stamp roulette spins</h1>
<p><a href="${pageContext.request.contextPath}/frt/statistics/main/view?service=${fn:escapeXml(param.service)}&amp;merchant=${fn:escapeXml(param.merchant)}">main</a> | <a href="${pageContext.request.contextPath}/frt/statistics/stamp/view?service=${fn:escapeXml(param.service)}&amp;merchant=${fn:escapeXml(param.merchant)}">stamp</a> | <a href="${pageContext.request.contextPath}/frt/statistics/customer/view?service=${fn:escapeXml(param.service)}&amp;merchant=${fn:escapeXml(param.merchant)}">customer</a> | <a href="${pageContext.request.contextPath}/frt/statistics/coupon/view?service=${fn:escapeXml(param.service)}&amp;merchant=${fn:escapeXml(param.merchant)}">coupon</a></p>
<form id="query" method="post" action="${pageContext.request.contextPath}/frt/statistics/stamp">
	<label>Service <input name="service" value="${fn:escapeXml(param.service)}" required></label>
	<label>Merchant <input name="merchant" value="${fn:escapeXml(param.merchant)}"></label>
	<input type="hidden" name="integration" value="${fn:escapeXml(param.integration)}">
	<button type="submit">Show</button>
</form>
<p id="message"></p>
<table border="1">
	<tr><th>stpAccuCnt</th><td id="stpAccuCnt"></td></tr>
	<tr><th>upAndDownCd</th><td id="upAndDownCd"></td></tr>
	<tr><th>upAndDownCnt</th><td id="upAndDownCnt"></td></tr>
	<tr><th>d1StpAccuCnt</th><td id="d1StpAccuCnt"></td></tr>
	<tr><th>avgStpAccuCnt</th><td id="avgStpAccuCnt"></td></tr>
	<tr><th>mningStpAccuCnt</th><td id="mningStpAccuCnt"></td></tr>
	<tr><th>noonStpAccuCnt</th><td id="noonStpAccuCnt"></td></tr>
	<tr><th>eningStpAccuCnt</th><td id="eningStpAccuCnt"></td></tr>
	<tr><th>nightStpAccuCnt</th><td id="nightStpAccuCnt"></td></tr>
	<tr><th>m6MningStpAccuCnt</th><td id="m6MningStpAccuCnt"></td></tr>
	<tr><th>m6NoonStpAccuCnt</th><td id="m6NoonStpAccuCnt"></td></tr>
	<tr><th>m6EningStpAccuCnt</th><td id="m6EningStpAccuCnt"></td></tr>
	<tr><th>m6NightStpAccuCnt</th><td id="m6NightStpAccuCnt"></td></tr>
</table>
<h2>monthStpAccuList</h2>
<table id="monthStpAccuList" border="1"><tr><th>typCd</th><th>cnt1</th><th>cnt2</th><th>cnt3</th></tr></table>
<h2>dayAvgStpAccuList</h2>
<table id="dayAvgStpAccuList" border="1"><tr><th>typCd</th><th>cnt1</th><th>cnt2</th><th>cnt3</th></tr></table>
<script>
document.getElementById('query').addEventListener('submit', function (event) {
	event.preventDefault();
	fetch(this.action, {method: 'POST', headers: {'Accept': 'application/json'}, body: new URLSearchParams(new FormData(this))})
		.then(function (response) { return response.json(); })
		.then(function (data) {
			document.getElementById('message').textContent = data.resCd === '0000' ? '' : data.resMsg;
			var result = data.result || {};
			Object.keys(result).forEach(function (key) {
				var cell = document.getElementById(key);
				if (!cell) return;
				if (Array.isArray(result[key])) {
					result[key].forEach(function (row) {
						var tr = cell.insertRow();
						['typCd', 'cnt1', 'cnt2', 'cnt3'].forEach(function (k) { tr.insertCell().textContent = row[k] == null ? '' : row[k]; });
					});
				} else {
					cell.textContent = result[key];
				}
			});
		});
});
</script>
</body>
</html>
