<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Stamp card</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<c:out value='${RDURL}'/>">
	<input type="hidden" name="R1" value="<c:out value='${R1}'/>">
	<input type="hidden" name="R2" value="<c:out value='${R2}'/>">
	<input type="hidden" name="R3" value="<c:out value='${R3}'/>">
	<input type="hidden" name="Rand" value="<c:out value='${Rand}'/>">
	<input type="hidden" name="Checksum" value="<c:out value='${Checksum}'/>">
	<button type="submit">Open the stamp card</button>
</form>
</body>
</html>
