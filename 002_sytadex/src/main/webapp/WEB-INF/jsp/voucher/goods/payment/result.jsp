<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- GoodsController.result: the model's "redirect" is "redirect:" + the page to send the buyer to. --%>
<c:redirect url="${fn:substringAfter(redirect, 'redirect:')}"/>
