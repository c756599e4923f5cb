/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Holds only the value(s) that the project passes.
 */
package com.filenet.api.constants;

public enum AutoUniqueName {
	AUTO_UNIQUE
}
