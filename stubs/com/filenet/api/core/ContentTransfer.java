/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * One content element: a capture stream to be read when its document is saved, or stored bytes.
 */
package com.filenet.api.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContentTransfer {
	private InputStream captureSource;
	private byte[] stored;

	ContentTransfer(byte[] stored) {
		this.stored = stored;
	}

	public void setCaptureSource(InputStream source) {
		this.captureSource = source;
		this.stored = null;
	}

	/** A fresh stream over the stored bytes each time. */
	public InputStream accessContentStream() {
		return stored != null ? new ByteArrayInputStream(stored) : captureSource;
	}

	byte[] bytes() {
		if (stored == null) {
			stored = Document.readAll(captureSource);
		}
		return stored;
	}
}
