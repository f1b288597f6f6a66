/*
 * Turns any exception a handler throws into HTTP 500 and an EnvelopeView. A CommonException
 * supplies the code, message, reason and result fields, looking up the message by code when it has
 * none. Any other exception answers E999 with its stored message and is logged with its stack
 * trace.
 */
package com.sytadex.common.exception;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

import com.sytadex.common.util.MessageUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.view.EnvelopeView;

/**
 * Answers a failure with HTTP 500 and the error envelope
 * {"resCd": code, "resMsg": message, "result": {"reason": reason}}; a failure that carries no
 * code answers E999.
 */
public class EnvelopeExceptionResolver implements HandlerExceptionResolver {

	private static final Logger logger = LoggerFactory.getLogger(EnvelopeExceptionResolver.class);

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		String code = "E999";
		String message = null;
		// Empty rather than null, so result.reason is present in every answer.
		String reason = "";
		TAData result = new TAData();
		if (ex instanceof CommonException) {
			CommonException ce = (CommonException) ex;
			code = ce.getErrorCode();
			message = ce.getMessage();
			if (ce.getReason() != null) reason = ce.getReason();
			// Copied before reason is set, so a "reason" key in these fields is replaced by the
			// exception's reason or "".
			if (ce.getResult() != null) result.putAll(ce.getResult());
			// Formats the code's text with the exception's args; an unknown code comes back as the
			// code itself.
			if (message == null) message = MessageUtil.propFormat(code, ce.getArgs());
			logger.warn("[" + request.getRequestURI() + "] " + code + " " + message + " [" + ce.getReason() + "]");
		} else {
			logger.error("[" + request.getRequestURI() + "] unexpected failure", ex);
			message = MessageUtil.prop(code);
		}
		result.set("reason", reason);
		// Every failure, including a bad request, answers 500; clients tell them apart by resCd.
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		return new ModelAndView(new EnvelopeView(code, message, result));
	}
}
