<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Sign in</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<c:out value='${RDURL}'/>">
	<input type="hidden" name="P1" value="<c:out value='${P1}'/>">
	<input type="hidden" name="P2" value="<c:out value='${P2}'/>">
	<input type="hidden" name="Rand" value="<c:out value='${Rand}'/>">
	<input type="hidden" name="Checksum" value="<c:out value='${Checksum}'/>">
	<button type="submit">Sign in with Wali</button>
</form>
</body>
</html>
