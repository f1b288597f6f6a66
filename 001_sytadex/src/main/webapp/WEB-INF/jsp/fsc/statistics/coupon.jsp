<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Stamp card statistics: coupon</title></head>
<body>
<h1>Stamp card statistics: coupon</h1>
<c:set var="job" value="coupon"/>
<c:set var="figures" value="cpnUseCnt,cpnIsuCnt,totCpnUseCnt,totCpnIsuCnt,integration"/>
<c:set var="lists" value="monthCpnList"/>
<%@ include file="page.jspf" %>
</body>
</html>
