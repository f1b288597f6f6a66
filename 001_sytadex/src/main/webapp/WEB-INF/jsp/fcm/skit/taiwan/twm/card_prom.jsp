<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title><c:out value="${custStampCardInfo.CARD_NM}"/></title></head>
<body>
<h1>Welcome to <c:out value="${custStampCardInfo.CARD_NM}"/></h1>
<p>Your first stamp is on the card.</p>
<c:if test="${not empty custStampCardInfo.CARD_IMG_URL}"><p><img src="<c:out value='${custStampCardInfo.CARD_IMG_URL}'/>" alt=""></p></c:if>
<dl>
	<dt>Customer</dt><dd><c:out value="${linkHis.USER_ID}"/></dd>
	<dt>Stamps</dt><dd><c:out value="${custStampCardInfo.STAMP_ACCU_CNT}"/> / <c:out value="${custStampCardInfo.STAMP_ALL_CNT}"/></dd>
	<dt>Stamped now</dt><dd><c:out value="${linkHis.OTP_CNT}"/> (type <c:out value="${accuSubType}"/>)</dd>
	<dt>Last stamp</dt><dd><c:out value="${custStampCardInfo.LST_ACCU_DT}"/> <c:out value="${custStampCardInfo.LST_ACCU_TM}"/></dd>
	<dt>Benefit</dt><dd><c:out value="${custStampCardInfo.BENEFIT_INFO}"/></dd>
</dl>
<p><a href="${pageContext.request.contextPath}/fcm/skit/taiwan/twm/main?uid=<c:out value='${linkHis.LINK_ID}'/>">Back</a></p>
</body>
</html>
