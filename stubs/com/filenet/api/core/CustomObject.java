/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A type only: the project names it, and nothing here makes one.
 */
package com.filenet.api.core;

public interface CustomObject extends Containable {
}
