package com.sytadex.common.exception;

/**
 * A request whose data are missing or malformed (code ER01); the text names the field.
 */
public class BadRequestException extends CommonException {

	private static final long serialVersionUID = 1L;

	public BadRequestException(String reason) {
		super("ER01", null, reason);
	}
}
