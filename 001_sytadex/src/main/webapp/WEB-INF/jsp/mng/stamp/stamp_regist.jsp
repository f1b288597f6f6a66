<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Register a stamp</title></head>
<body>
<h1>Register stamp <c:out value="${stampno}"/></h1>
<p>Stamp device key: <c:out value="${apikey}"/></p>
<p>Press the stamp on the screen; several readings are joined with '&amp;'.</p>
<form id="insert">
	<input type="hidden" name="stampno" value="<c:out value='${stampno}'/>">
	<label>Device <input name="eq" required></label>
	<label>Version <input name="version" required></label>
	<label>s <input name="s" required></label>
	<label>p <input name="p" required></label>
	<label>c <input name="c" required></label>
	<button type="submit">Register</button>
</form>
<p id="message"></p>
<%@ include file="/WEB-INF/jsp/mng/call.jspf" %>
<script>
var token = '<c:out value="${param.token}"/>';
document.getElementById('insert').addEventListener('submit', function (event) {
	event.preventDefault();
	var data = new FormData(this);
	data.append('token', token);
	call('/mng/stamp/stamp_insert', data).then(function () { go('/mng/stamp/stamp', {token: token}); });
});
</script>
</body>
</html>
