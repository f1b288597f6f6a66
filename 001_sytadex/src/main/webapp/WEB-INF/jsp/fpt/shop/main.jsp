<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The shop's point page. Parameters: key (service key), funcKey (point program), shop (merchant ID), token (the shop's session
     token from /fpt/points/account/signin), client (the API client as id:secret, sent as HTTP Basic on the pages' API calls), lang. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Points</title></head>
<body>
<h1><c:out value="${shopName}"/></h1>
<dl>
	<dt>Point program</dt><dd><c:out value="${pointInfo.FUNC_KEY}"/></dd>
	<dt>Minimum points to use</dt><dd><c:out value="${pointInfo.MIN_USE_POINT}"/></dd>
</dl>
<c:url var="saveUrl" value="/fpt/shop/save_input"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="shop" value="${shop}"/><c:param name="token" value="${token}"/><c:param name="client" value="${client}"/></c:url>
<c:url var="useUrl" value="/fpt/shop/use_input"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="shop" value="${shop}"/><c:param name="token" value="${token}"/><c:param name="client" value="${client}"/></c:url>
<p><a id="save" href="${saveUrl}">Save points</a> | <a id="use" href="${useUrl}">Use points</a></p>
<p>
<c:forEach var="lang" items="ko,en,ja,zh,cn">
	<c:url var="langUrl" value="/fpt/shop/main"><c:param name="key" value="${key}"/><c:param name="funcKey" value="${funcKey}"/><c:param name="shop" value="${shop}"/><c:param name="token" value="${token}"/><c:param name="client" value="${client}"/><c:param name="lang" value="${lang}"/></c:url>
	<a href="${langUrl}">${lang}</a>
</c:forEach>
</p>
</body>
</html>
