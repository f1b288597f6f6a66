<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Stamp card statistics: main</title></head>
<body>
<h1>Stamp card statistics: main</h1>
<c:set var="job" value="main"/>
<c:set var="figures" value="stpAccuCnt,d1StpAccuCnt,useCustCnt,d1UseCustCnt,cpnIsuCnt,cpnUseCnt,d1CpnIsuCnt,d1CpnUseCnt"/>
<c:set var="lists" value="dayStpAccuList"/>
<%@ include file="page.jspf" %>
</body>
</html>
