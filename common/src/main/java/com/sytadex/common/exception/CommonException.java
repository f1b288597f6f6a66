/*
 * Carries the error code, optional message, reason, extra result fields and message arguments that
 * EnvelopeExceptionResolver turns into the error envelope. Every public constructor fills only
 * some of these and passes null for the rest through one private constructor.
 */
package com.sytadex.common.exception;

import com.sytadex.common.util.TAData;

/**
 * A failure answered with an error code. The message, when not given, comes from the message
 * properties keyed by the code (formatted with args); the reason goes to result.reason.
 */
public class CommonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Becomes resCd in the error envelope.
	 */
	private final String errorCode;
	private final String reason;
	/**
	 * Fields copied into the envelope's result next to reason.
	 */
	private final TAData result;
	/**
	 * Format arguments for the code's message, used only when no message is given.
	 */
	private final Object[] args;

	public CommonException(String errorCode) {
		this(errorCode, null, null, null, null, null);
	}

	public CommonException(String errorCode, String message) {
		this(errorCode, message, null, null, null, null);
	}

	public CommonException(String errorCode, String message, String reason) {
		this(errorCode, message, reason, null, null, null);
	}

	public CommonException(String errorCode, TAData result) {
		this(errorCode, null, null, result, null, null);
	}

	public CommonException(String errorCode, Throwable cause) {
		this(errorCode, null, null, null, cause, null);
	}

	/**
	 * A call with only a code and a cause picks the two-argument constructor, so args stays null
	 * there rather than an empty array.
	 */
	public CommonException(String errorCode, Throwable cause, Object... args) {
		this(errorCode, null, null, null, cause, args);
	}

	public CommonException(String errorCode, String message, Throwable cause, Object... args) {
		this(errorCode, message, null, null, cause, args);
	}

	/**
	 * A null message is what makes the resolver look the text up by code.
	 */
	private CommonException(String errorCode, String message, String reason, TAData result, Throwable cause, Object[] args) {
		super(message, cause);
		this.errorCode = errorCode;
		this.reason = reason;
		this.result = result;
		this.args = args;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getReason() {
		return reason;
	}

	public TAData getResult() {
		return result;
	}

	public Object[] getArgs() {
		return args;
	}
}
