<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Coupon clearing list</title></head>
<body>
<h1>Coupon clearing list</h1>
<form method="get" action="${pageContext.request.contextPath}/biz/clearing/cpnClearingListView.do">
	<label>Channel <input name="channel" value="${iparam.channel}"></label>
	<label>From <input name="st_dt" value="${iparam.st_dt}"></label>
	<label>To <input name="en_dt" value="${iparam.en_dt}"></label>
	<button type="submit">Search</button>
</form>
<table>
	<tr><th>Parameter</th><th>Value</th></tr>
	<c:forEach var="entry" items="${iparam}">
		<tr><td><c:out value="${entry.key}"/></td><td><c:out value="${entry.value}"/></td></tr>
	</c:forEach>
</table>
</body>
</html>
