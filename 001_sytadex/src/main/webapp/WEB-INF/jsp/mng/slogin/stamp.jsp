<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Stamp login</title></head>
<body>
<h1><c:out value="${brandName}"/></h1>
<p>Press the store's stamp to sign in (region <c:out value="${region}"/>).</p>
<form id="stamp">
	<input type="hidden" name="key" value="<c:out value='${service}'/>">
	<input type="hidden" name="brndId" value="<c:out value='${brand}'/>">
	<label>Device <input name="eq" required></label>
	<label>Version <input name="version" required></label>
	<label>s <input name="s" required></label>
	<label>p <input name="p" required></label>
	<label>c <input name="c" required></label>
	<button type="submit">Sign in</button>
</form>
<p id="message"></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
document.getElementById('stamp').addEventListener('submit', function (event) {
	event.preventDefault();
	call('/mng/slogin/stampProcess', new FormData(this)).then(openMain);
});
</script>
</body>
</html>
