/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * What a folder can file.
 */
package com.filenet.api.core;

public interface Containable {
}
