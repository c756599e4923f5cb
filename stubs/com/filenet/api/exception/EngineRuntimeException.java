/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * What the engine throws. A failure that has no code of its own (a query it cannot parse, content it
 * cannot read or write) carries a null code.
 */
package com.filenet.api.exception;

public class EngineRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ExceptionCode code;

	public EngineRuntimeException(ExceptionCode code, String message) {
		super(message);
		this.code = code;
	}

	public ExceptionCode getExceptionCode() {
		return code;
	}
}
