/*
 * Builds one TAData per @RequestParams handler parameter from the request parameters and then the
 * JSON body. Spring asks supportsParameter first and calls resolveArgument only for parameters it
 * accepts. The body is read straight from the input stream.
 */
package com.sytadex.common.resolver;

import com.sytadex.common.util.TAData;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.MethodParameter;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Fills a @RequestParams TAData with the request's parameters and the fields of a JSON body
 * (nested objects as TAData, arrays as lists).
 */
public class RequestParamsArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// The parameter type may be TAData or a subclass of it.
		return parameter.hasParameterAnnotation(RequestParams.class) && TAData.class.isAssignableFrom(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
			WebDataBinderFactory binderFactory) throws Exception {
		HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		TAData params = new TAData();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			String[] values = entry.getValue();
			// A parameter given once becomes a String; one repeated keeps the String array, e.g.
			// ?a=1&a=2 gives ["1","2"].
			params.set(entry.getKey(), values.length == 1 ? values[0] : values);
		}
		// contains matches types such as application/json;charset=UTF-8 and gives false for a
		// missing content type.
		if (StringUtils.contains(request.getContentType(), "json")) {
			// Reading the stream consumes the body, so nothing after this can read it again.
			String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
			// Only an object body is merged; an array or empty body adds nothing.
			if (StringUtils.startsWith(body.trim(), "{")) {
				// Added after the parameters, so a JSON field replaces a parameter of the same
				// name.
				params.putAll(TAData.jsonToTAData(JSONObject.fromObject(body)));
			}
		}
		return params;
	}
}
