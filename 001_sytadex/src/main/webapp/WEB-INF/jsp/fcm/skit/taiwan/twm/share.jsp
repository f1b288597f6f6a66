<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Shared stamp card</title></head>
<body>
<h1><c:out value="${custStampCardInfo.CARD_NM}"/></h1>
<c:choose>
	<c:when test="${status == 'OKAY'}">
		<p><c:out value="${userid}"/> shares this card: <c:out value="${custStampCardInfo.STAMP_ACCU_CNT}"/> / <c:out value="${custStampCardInfo.STAMP_ALL_CNT}"/> stamps.</p>
		<p>Card <c:out value="${funckey}"/></p>
	</c:when>
	<c:otherwise><p>This shared link has expired (<c:out value="${status}"/>).</p></c:otherwise>
</c:choose>
</body>
</html>
