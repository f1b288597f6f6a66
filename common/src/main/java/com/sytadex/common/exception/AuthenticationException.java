package com.sytadex.common.exception;

/**
 * A caller whose client credentials or address are refused (code ER02).
 */
public class AuthenticationException extends CommonException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String reason) {
		super("ER02", null, reason);
	}
}
