<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Stamp card statistics: customer</title></head>
<body>
<h1>Stamp card statistics: customer</h1>
<c:set var="job" value="customer"/>
<c:set var="figures" value="m3TotUseCustCnt,m3NewUseCustCnt,m3BrkCustCnt,c1UseCustCnt,c2UseCustCnt,c3UseCustCnt,c4UseCustCnt"/>
<c:set var="lists" value="monthUseCustList"/>
<%@ include file="page.jspf" %>
</body>
</html>
