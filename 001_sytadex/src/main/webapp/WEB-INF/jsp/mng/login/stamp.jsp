<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>Stamp login</title></head>
<body>
<h1>Stamp login</h1>
<p>This link does not belong to any brand.</p>
<p><a href="${pageContext.request.contextPath}/mng/login">Login with ID and password</a></p>
</body>
</html>
