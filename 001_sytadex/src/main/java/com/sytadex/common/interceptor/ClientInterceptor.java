package com.sytadex.common.interceptor;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.AuthenticationException;

/**
 * Authenticates an API caller by its HTTP Basic CLIENT_ID:SECRET, as Communicater sends them, and
 * puts the client into the request attribute "clientInfo". A handler that returns a view name is a
 * page and is let through.
 */
public class ClientInterceptor implements HandlerInterceptor {

	@Resource(name = "commonService")
	private CommonService commonService;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
		if (handler instanceof HandlerMethod && String.class.equals(((HandlerMethod) handler).getMethod().getReturnType())) {
			return true;
		}
		String authorization = request.getHeader("Authorization");
		if (!StringUtils.startsWithIgnoreCase(authorization, "Basic ")) {
			throw new AuthenticationException("Invalid client id.");
		}
		String credentials = new String(Base64.decodeBase64(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		request.setAttribute("clientInfo", commonService.checkClient(StringUtils.substringBefore(credentials, ":"),
				StringUtils.substringAfter(credentials, ":"), request.getRemoteAddr()));
		return true;
	}
}
