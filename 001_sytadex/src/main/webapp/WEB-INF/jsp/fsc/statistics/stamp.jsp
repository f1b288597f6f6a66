<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Stamp card statistics: stamp</title></head>
<body>
<h1>Stamp card statistics: stamp</h1>
<c:set var="job" value="stamp"/>
<c:set var="figures" value="mningStpAccuCnt,noonStpAccuCnt,eningStpAccuCnt,nightStpAccuCnt,stpAccuCnt,upAndDownCd,upAndDownCnt,d1StpAccuCnt,avgStpAccuCnt,m6MningStpAccuCnt,m6NoonStpAccuCnt,m6EningStpAccuCnt,m6NightStpAccuCnt"/>
<c:set var="lists" value="monthStpAccuList,dayAvgStpAccuList"/>
<%@ include file="page.jspf" %>
</body>
</html>
