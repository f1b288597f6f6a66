<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Used and expired coupons</title></head>
<body>
<h1>Used and expired coupons</h1>
<ul>
<c:forEach var="coupon" items="${couponList}">
	<li><c:out value="${coupon.name}"/> (<c:out value="${coupon.issueNo}"/>) issued <c:out value="${coupon.issueDate}"/>,
		status <c:out value="${coupon.status}"/><c:if test="${not empty coupon.useDate}">, used <c:out value="${coupon.useDate}"/></c:if></li>
</c:forEach>
</ul>
<c:if test="${empty couponList}"><p>No coupons.</p></c:if>
<p><a href="${pageContext.request.contextPath}/fcm/skit/taiwan/twm/main?uid=<c:out value='${linkHis.LINK_ID}'/>">Back</a></p>
</body>
</html>
