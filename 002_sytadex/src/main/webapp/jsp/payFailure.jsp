<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Payment result</title></head>
<body>
<%-- Where /voucher/goods/payment/result sends the buyer when the order has no return URL. --%>
<h1>Payment result</h1>
<p>Result: <c:out value="${param.resCd}"/> <c:out value="${param.resMsg}"/></p>
<p>Order: <c:out value="${param.trxNo}"/></p>
<c:if test="${not empty param.issueNo}"><p>Coupons: <c:out value="${param.issueNo}"/></p></c:if>
<c:if test="${not empty param.shortUrl}"><p>Links: <c:out value="${param.shortUrl}"/></p></c:if>
</body>
</html>
