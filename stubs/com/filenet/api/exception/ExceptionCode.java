/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * The codes that the project tests for.
 */
package com.filenet.api.exception;

public enum ExceptionCode {
	E_OBJECT_NOT_FOUND, E_NOT_UNIQUE
}
