<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The result of /fpt/points/stamp, as stamp_auth passes it on: trxDiv, trxNo, p, points, shopNm. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Points used</title></head>
<body>
<h1>Points used</h1>
<dl>
	<dt>Shop</dt><dd><c:out value="${shopNm}"/></dd>
	<dt><c:choose><c:when test="${trxDiv == 'CU'}">Cancelled use</c:when><c:otherwise>Used</c:otherwise></c:choose></dt><dd><c:out value="${p}"/></dd>
	<dt>Points now</dt><dd><c:out value="${points}"/></dd>
	<dt>Transaction</dt><dd><c:out value="${trxNo}"/></dd>
</dl>
<c:url var="mainUrl" value="/fpt/user/main"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="cardKey" value="${cardKey}"/><c:param name="client" value="${client}"/></c:url>
<p><a href="${mainUrl}">My points</a></p>
</body>
</html>
