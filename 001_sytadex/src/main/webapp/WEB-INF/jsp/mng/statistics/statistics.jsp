<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Statistics</title></head>
<body>
<h1>Statistics</h1>
<p><c:out value="${name}"/> - brand <c:out value="${brand}"/>, store <c:out value="${merchant}"/></p>
<c:choose>
	<c:when test="${not empty url}">
		<c:url var="link" value="${url}"><c:param name="service" value="${service}"/><c:param name="merchant" value="${merchant}"/><c:param name="integration" value="${integration}"/></c:url>
		<p><a href="<c:out value='${link}'/>">Open the statistics</a></p>
	</c:when>
	<c:otherwise><p>No statistics for this service.</p></c:otherwise>
</c:choose>
<p><a href="${pageContext.request.contextPath}/mng/main/main?token=<c:out value='${param.token}'/>">Main</a></p>
</body>
</html>
