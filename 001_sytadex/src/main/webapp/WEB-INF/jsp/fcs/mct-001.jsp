<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title><c:out value="${couponInfo.name}"/></title></head>
<body>
<h1><c:out value="${funcInfo.FUNC_NM}"/></h1>
<c:if test="${not empty couponInfo.imgUrl}"><p><img src="<c:out value='${couponInfo.imgUrl}'/>" alt=""></p></c:if>
<h2><c:out value="${couponInfo.name}"/></h2>
<p><c:out value="${couponInfo.description}"/></p>
<c:if test="${not empty couponInfo.imgDetailUrl}"><p><img src="<c:out value='${couponInfo.imgDetailUrl}'/>" alt=""></p></c:if>
<dl>
	<dt>Coupon no.</dt><dd><c:out value="${issueInfo.CPN_UNQ_NO}"/></dd>
	<dt>Issue no.</dt><dd><c:out value="${couponInfo.issueNo}"/></dd>
	<dt>Short no.</dt><dd><c:out value="${couponInfo.cpnShortNo}"/></dd>
	<dt>Issued</dt><dd><c:out value="${issueInfo.ISU_DT}"/> <c:out value="${issueInfo.ISU_TM}"/></dd>
	<dt>Valid until</dt><dd><c:out value="${couponInfo.expDate}"/> <c:out value="${couponInfo.expTime}"/></dd>
	<dt>Benefit</dt><dd><c:choose>
		<c:when test="${funcInfo.CPN_DIV_CD == '1'}"><c:out value="${funcInfo.CPN_VAL_INFO}"/>% off</c:when>
		<c:when test="${funcInfo.CPN_DIV_CD == '2'}"><c:out value="${funcInfo.CPN_VAL_INFO}"/> off</c:when>
		<c:otherwise><c:out value="${funcInfo.CPN_VAL_INFO}"/></c:otherwise>
	</c:choose></dd>
	<dt>Status</dt><dd><c:choose>
		<c:when test="${couponInfo.status == '1'}">Unused</c:when>
		<c:when test="${couponInfo.status == '2'}">Used <c:out value="${couponInfo.useDate}"/> <c:out value="${couponInfo.useTime}"/></c:when>
		<c:otherwise><c:out value="${couponInfo.status}"/></c:otherwise>
	</c:choose></dd>
	<dt>Period</dt><dd><c:out value="${funcInfo.ST_DT}"/> - <c:out value="${funcInfo.EN_DT}"/></dd>
</dl>
</body>
</html>
