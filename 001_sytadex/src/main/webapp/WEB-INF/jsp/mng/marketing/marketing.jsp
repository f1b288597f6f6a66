<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Marketing</title></head>
<body>
<h1>Marketing</h1>
<c:choose>
	<c:when test="${not empty url}"><p><a href="<c:out value='${url}'/>">Open marketing for <c:out value="${id}"/></a></p></c:when>
	<c:otherwise><p>The marketing service is not available.</p></c:otherwise>
</c:choose>
<p><a href="${pageContext.request.contextPath}/mng/main/main?token=<c:out value='${param.token}'/>">Main</a></p>
</body>
</html>
