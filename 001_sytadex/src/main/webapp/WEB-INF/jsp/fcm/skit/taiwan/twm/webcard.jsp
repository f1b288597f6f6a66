<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title><c:out value="${stampCardInfo.CARD_NM}"/></title></head>
<body>
<h1><c:out value="${stampCardInfo.CARD_NM}"/></h1>
<c:if test="${not empty stampCardInfo.CARD_IMG_URL}"><p><img src="<c:out value='${stampCardInfo.CARD_IMG_URL}'/>" alt=""></p></c:if>
<dl>
	<dt>Signed in as</dt><dd><c:out value="${USER_ID}"/></dd>
	<dt>Card</dt><dd><c:out value="${FUNC_KEY}"/></dd>
	<dt>Stamps to fill</dt><dd><c:out value="${stampCardInfo.STAMP_ALL_CNT}"/></dd>
	<dt>Benefit</dt><dd><c:out value="${stampCardInfo.BENEFIT_INFO}"/></dd>
</dl>
</body>
</html>
