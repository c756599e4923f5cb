/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * The URI is recorded, never dialled: the engine runs in this JVM.
 */
package com.filenet.api.core;

public class Connection {
	final String uri;

	Connection(String uri) {
		this.uri = uri;
	}
}
