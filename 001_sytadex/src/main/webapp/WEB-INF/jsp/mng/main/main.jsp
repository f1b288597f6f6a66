<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Merchant manager</title></head>
<body>
<h1><c:out value="${name}"/></h1>
<p><c:out value="${id}"/> (<c:out value="${type}"/>, since <c:out value="${regDate}"/>) - brand <c:out value="${brand}"/>, store <c:out value="${merchant}"/></p>
<p id="color">&nbsp;</p>
<h2>Services</h2>
<ul>
<c:forEach var="service" items="${services}">
	<li><c:out value="${service.name}"/> (<c:out value="${service.code}"/>)
	<c:forEach var="function" items="${service.functions}">
		- <c:out value="${function.name}"/>
		<a href="#" onclick="go('/mng/statistics/statistics', {token: token, service: '${service.code}', funcCd: '${function.code}'}); return false;">statistics</a>
	</c:forEach></li>
</c:forEach>
</ul>
<c:if test="${externalService == 'yes'}">
	<p>External service <c:out value="${externalSvcCd}"/> / <c:out value="${externalFuncCd}"/>
	<a href="#" onclick="go('/mng/statistics/statistics', {token: token, service: '${externalSvcCd}'}); return false;">statistics</a></p>
</c:if>
<h2>OTP</h2>
<form id="otpCheck">
	<select name="service"><c:forEach var="service" items="${services}"><option value="<c:out value='${service.code}'/>"><c:out value="${service.name}"/></option></c:forEach></select>
	<label>OTP <input name="otp" required></label>
	<button type="submit">Check</button>
</form>
<form id="otpProcess" hidden>
	<input type="hidden" name="isuSeqNo">
	<label id="accuCnt">Count <input name="accuCnt" type="number" min="1" max="20" value="1"></label>
	<button type="submit">Process</button>
</form>
<p id="otpResult"></p>
<p id="message"></p>
<h2>Menu</h2>
<ul>
	<li><a href="#" onclick="go('/mng/stamp/stamp', {token: token}); return false;">Stamps</a></li>
	<li><a href="#" onclick="go('/mng/account/account', {token: token}); return false;">Accounts</a></li>
	<li><a href="#" onclick="go('/mng/marketing/marketing', {token: token}); return false;">Marketing</a></li>
	<li><a href="${pageContext.request.contextPath}/mng/login/logout" onclick="localStorage.removeItem('mngAutoToken');">Logout</a></li>
</ul>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
var token = '<c:out value="${param.token}"/>';
call('/mng/main/color', {}).then(function (result) {
	var color = document.getElementById('color');
	color.style.background = result.color;
	color.textContent = result.colorName + ' (' + result.remSec + 's)';
});
document.getElementById('otpCheck').addEventListener('submit', function (event) {
	event.preventDefault();
	var data = new FormData(this);
	data.append('token', token);
	call('/mng/main/otp_check', data).then(function (result) {
		var form = document.getElementById('otpProcess');
		form.isuSeqNo.value = result.isuSeqNo;
		document.getElementById('accuCnt').hidden = result.cntYn !== 'Y';
		form.hidden = false;
	});
});
document.getElementById('otpProcess').addEventListener('submit', function (event) {
	event.preventDefault();
	var data = new FormData(this);
	data.append('token', token);
	var done = function (failure) {
		call('/mng/main/otp_confirm', {isuSeqNo: data.get('isuSeqNo')}).then(function (result) {
			document.getElementById('otpResult').textContent = (result.statCd === '1' ? 'Processed at ' + result.mcntId : 'Status ' + result.statCd)
				+ (failure ? ' (' + failure.resCd + ' ' + failure.resMsg + ')' : '');
		});
	};
	call('/mng/main/otp_process', data).then(function () { done(); }, done);
	this.hidden = true;
});
</script>
</body>
</html>
