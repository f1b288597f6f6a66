package com.sytadex.common.view;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

import com.sytadex.common.util.MessageUtil;

/**
 * Chooses how a handler's model is answered: the JSP /WEB-INF/jsp/<view name>.jsp where one exists
 * and the caller does not ask for JSON; otherwise the JSON success envelope.
 */
public class EnvelopeInterceptor implements HandlerInterceptor {

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView mav)
			throws Exception {
		if (mav == null || mav.getViewName() == null || mav.getViewName().startsWith("redirect:")
				|| mav.getViewName().startsWith("forward:")) {
			return;
		}
		String viewName = StringUtils.removeStart(mav.getViewName(), "/");
		boolean page = request.getServletContext().getResource("/WEB-INF/jsp/" + viewName + ".jsp") != null;
		if (page && !StringUtils.contains(request.getHeader("Accept"), "application/json")) {
			mav.setViewName(viewName);
		} else {
			mav.setView(new EnvelopeView("0000", MessageUtil.prop("0000"), null));
		}
	}
}
