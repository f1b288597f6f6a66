<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Stamp card</title></head>
<body>
<h1>This page is not available</h1>
<p>The shared link or the stamp card is unknown<c:if test="${not empty status}"> (<c:out value="${status}"/>)</c:if>.</p>
</body>
</html>
