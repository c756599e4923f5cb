/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * One content element: a capture stream to be read when its document is saved, or stored bytes,
 * with its content type.
 */
package com.filenet.api.core;

import com.filenet.api.exception.EngineRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentTransfer {
	private InputStream captureSource;
	private byte[] stored;
	private String contentType;

	ContentTransfer(byte[] stored, String contentType) {
		this.stored = stored;
		this.contentType = contentType;
	}

	public void set_ContentType(String contentType) {
		this.contentType = contentType;
	}

	public String get_ContentType() {
		return contentType;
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
			stored = readAll(captureSource);
		}
		return stored;
	}

	private static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new EngineRuntimeException(null, "Cannot read content: " + e);
		}
		return out.toByteArray();
	}
}
