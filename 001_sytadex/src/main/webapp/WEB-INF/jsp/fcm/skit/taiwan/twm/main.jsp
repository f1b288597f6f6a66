<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="uid"><c:out value="${linkHis.LINK_ID}"/></c:set>
<c:set var="base" value="${pageContext.request.contextPath}/fcm/skit"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Stamp card</title></head>
<body>
<h1>Stamp card</h1>
<p>Customer <c:out value="${linkHis.USER_ID}"/> &middot; tab <c:out value="${tab}"/></p>
<p>
	<a href="${base}/taiwan/twm/card?uid=${uid}">My card</a> |
	<a href="${base}/taiwan/twm/sub?uid=${uid}&amp;accuSubType=1">Card after stamping</a> |
	<a href="${base}/taiwan/twm/uc?uid=${uid}">Used and expired coupons</a>
</p>

<h2>Coupons</h2>
<ul>
<c:forEach var="coupon" items="${couponList}">
	<li><c:out value="${coupon.name}"/> (<c:out value="${coupon.issueNo}"/>) valid until <c:out value="${coupon.expDate}"/></li>
</c:forEach>
</ul>

<h2>Get a stamp</h2>
<form data-method="POST" action="${base}/main/auth">
	<input type="hidden" name="uid" value="${uid}"><input type="hidden" name="key" value="<c:out value='${linkHis.SVC_KEY}'/>">
	<label>eq <input name="eq"></label> <label>s <input name="s"></label> <label>p <input name="p"></label> <label>c <input name="c"></label>
	<label>Stamps <input name="accuCnt" value="1" size="2"></label>
	<button type="submit">Stamp</button>
</form>
<form data-method="PUT" action="${base}/main/otp">
	<input type="hidden" name="aprvData" value="${uid}">
	<label>Store <input name="merchant" value="<c:out value='${merchant}'/>"></label> <label>Stamps <input name="accuCnt" value="1" size="2"></label>
	<button type="submit">Stamp by OTP</button>
</form>
<form data-method="POST" action="${base}/main/otp/result">
	<input type="hidden" name="uid" value="${uid}">
	<button type="submit">OTP result</button>
</form>
<h2>Choose the card (after several cards matched)</h2>
<form data-method="POST" action="${base}/main/action">
	<input type="hidden" name="uid" value="${uid}"><input type="hidden" name="key" value="<c:out value='${linkHis.SVC_KEY}'/>">
	<label>Auth key <input name="authKey"></label> <label>Function <input name="funcCd" value="FSC" size="4"></label> <label>Card <input name="funcKey"></label>
	<button type="submit">Stamp this card</button>
</form>
<pre id="result"></pre>
<script>
document.querySelectorAll('form[data-method]').forEach(function (form) {
	form.addEventListener('submit', function (event) {
		event.preventDefault();
		fetch(form.action, {method: form.dataset.method, headers: {'Accept': 'application/json', 'Content-Type': 'application/json'},
				body: JSON.stringify(Object.fromEntries(new FormData(form)))})
			.then(function (response) { return response.json(); })
			.then(function (data) { document.getElementById('result').textContent = JSON.stringify(data, null, 2); });
	});
});
</script>
</body>
</html>
