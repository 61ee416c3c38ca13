/*
 * Holds the result of one download read from the server: the file id and byte count the server
 * reported, how many bytes were actually saved, the local file and the read error if there was
 * one. Comparing the two counts, or checking that cause is null, tells whether the part is
 * complete.
 */
package com.melrinia.sinker.transport;

import java.io.File;

public class FilePart {

	private final String serverFileId;
	private final int serverByteCount;
	private final int readedByteCount;
	private final File file;
	private final Exception cause;

	public FilePart(String serverFileId, int serverByteCount, int readedByteCount, File file, Exception cause) {
		super();
		this.serverFileId = serverFileId;
		this.serverByteCount = serverByteCount;
		this.readedByteCount = readedByteCount;
		this.file = file;
		this.cause = cause;
	}

	public String getServerFileId() {
		return serverFileId;
	}

	public int getServerByteCount() {
		return serverByteCount;
	}

	public int getReadedByteCount() {
		return readedByteCount;
	}

	public File getFile() {
		return file;
	}

	public Exception getCause() {
		return cause;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Размер на СП ").append(serverByteCount).append(", получено ").append(readedByteCount);
		return builder.toString();
	}
}
