/*
 * Converts between Java objects and the byte streams of an IBTPConnection in both directions, with
 * optional gzip when the encoding is exactly "gzip". Reading picks a decoder by an exact
 * content-type string and always disconnects afterwards, even on failure. Writing dispatches on
 * the object's runtime type and recurses for collections, files and streams. File downloads are
 * saved into numbered part files under workspace/downloads, named by a shared counter that is safe
 * to use from several threads.
 */
package com.melrinia.sinker.transport;

import com.google.gson.GsonBuilder;
import com.google.gson.Gson;

import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class ContentTypeFactory {

	private static final Gson GSON = new GsonBuilder().create();

	/**
	 * Seeded with the current time in milliseconds, so the first part file is named after that
	 * value plus one, for example part_1001.dat when the seed is 1000.
	 */
	private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

	private ContentTypeFactory() {

	}

	static Object objectFromConnection(final String contentType,
			final IBTPConnection con, final String contentEncoding,
			final Properties properties) throws Exception {

		final boolean gzip = "gzip".equals(contentEncoding);
		try {
			try (InputStream ist = new BufferedInputStream(
					gzip ? new GZIPInputStream(con.getInputStream()) : con
							.getInputStream())) {
				return objectFromStream(contentType, ist, properties);
			}
		} finally {
			// Runs in finally, so the connection is released both after a successful decode and
			// when reading or parsing throws.
			con.disconnect();
		}
	}

	static void objectToConnection(final Object content,
			final IBTPConnection con, final String contentEncoding) throws Exception {

		final boolean gzip = "gzip".equals(contentEncoding);
		// Closing the stream through try-with-resources also writes the gzip trailer. The
		// connection itself is not disconnected here.
		try (OutputStream ost = gzip ? new GZIPOutputStream(con
				.getOutputStream()) : con.getOutputStream()) {
			writeData(content, ost);
		}
	}

	/**
	 * Types not matched by any branch are skipped silently and nothing is written. The Map branch
	 * assumes String keys and values, because of the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	private static void writeData(final Object content, final OutputStream ost)
			throws Exception {
		if (content instanceof String) {
			ost.write(((String) content).getBytes("Cp1251"));
			ost.flush();
			return;
		}

		if (content instanceof XmlElement) {
			// The writer is flushed but not closed, so the underlying stream stays open for the
			// caller and for later collection elements.
			final OutputStreamWriter osw = new OutputStreamWriter(ost,
					"Cp1251");
			((XmlElement) content).write(osw);
			osw.flush();
			return;
		}

		if (content instanceof Collection<?>) {
			// Elements are written back to back in iteration order with no separator, and nested
			// collections recurse further.
			for (final Object contentChild : (Collection<?>) content) {
				writeData(contentChild, ost);
			}
			ost.flush();
			return;
		}

		if (content instanceof Map<?, ?>) {
			ContentConverter.toOutputStreamFromMap(
					(Map<String, String>) content, ost);
			return;
		}

		if (content instanceof File) {
			final InputStream ist = new FileInputStream((File) content);
			// The opened file stream is handed to the InputStream branch, whose try-with-resources
			// closes it after copying.
			writeData(ist, ost);
			return;
		}

		if (content instanceof byte[]) {
			ost.write((byte[]) content);
			ost.flush();
			return;
		}

		if (content instanceof InputStream) {
			try (InputStream ist = new BufferedInputStream((InputStream) content)) {
				final byte[] buf = new byte[8196];
				int num = 0;
				while ((num = ist.read(buf)) >= 0) {
					ost.write(buf, 0, num);
					ost.flush();
				}
			}
			return;
		}
	}

	private static Object objectFromStream(final String contentType,
			final InputStream ist, final Properties properties) throws Exception {
		// A null content type returns an empty string without reading the stream. The matches are
		// exact, so a variant such as "text/html; charset=UTF-8" with a space falls through to the
		// IllegalArgumentException.
		if (contentType == null)
			return "";
		if ("raw".equals(contentType))
			return rawFromStream(ist);
		if ("xml".equals(contentType))
			return xmlFromStream(ist);
		if ("raw-doc".equals(contentType))
			return rawDocFromStream(ist);
		if ("text/plain".equals(contentType))
			return textFromStream(ist, "Cp1251");
		if ("text/html;charset=UTF-8".equals(contentType))
			return textFromStream(ist, "UTF-8");
		if ("file".equals(contentType))
			return readFile(ist, properties);
		if ("application/json;charset=UTF-8".equals(contentType))
			return GSON.fromJson(textFromStream(ist, "UTF-8"), Map.class);
		throw new IllegalArgumentException("Content-Type " + contentType
				+ " not supported !");
	}

	/**
	 * Needs the properties FILE_ID and EXPECTED_BYTES; a missing EXPECTED_BYTES makes parseInt
	 * throw. An IOException is not rethrown but stored in the FilePart, together with the bytes
	 * copied so far. For example, 600 of 1000 expected bytes followed by a read error gives a part
	 * reporting 600, 1000 and the cause.
	 */
	private static FilePart readFile(final InputStream ist, final Properties properties) {
		final String fileId = properties.getProperty("FILE_ID");
		final int expectedBytes = Integer.parseInt(properties.getProperty("EXPECTED_BYTES"));
		int readedBytes = 0;

		final File file = createNextFile();
		Exception cause = null;
		try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(file))) {

			byte[] buffer = new byte[8192];
			int count;
			while ((count = ist.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
				readedBytes += count;
			}

		} catch (IOException e) {
			cause = e;
		}

		return new FilePart(fileId, expectedBytes, readedBytes, file, cause);
	}

	private static File createNextFile() {
		// A relative path, so the directory is resolved against the process's working directory
		// and created on first use.
		File dir = new File("workspace", "downloads");
		dir.mkdirs();

		// Keeps advancing the counter past names that already exist on disk, so leftover part
		// files are never overwritten.
		while (true) {
			long nextPart = COUNTER.incrementAndGet();
			String filename = "part_" + nextPart + ".dat";
			File file = new File(dir, filename);
			if (!file.exists()) {
				return file;
			}
		}
	}

	private static Object rawFromStream(final InputStream ist) throws IOException {
		return byteArrayFromStream(ist);
	}

	private static byte[] byteArrayFromStream(final InputStream ist)
			throws IOException {
		final byte[] buf = new byte[256];
		int count;
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(
				buf.length)) {
			// Reads until end of stream (-1), growing the buffer as needed, so the whole remaining
			// stream is held in memory.
			while ((count = ist.read(buf)) >= 0)
				baos.write(buf, 0, count);
			return baos.toByteArray();
		}
	}

	private static String textFromStream(final InputStream ist,
			final String encoding) throws IOException {
		return new String(byteArrayFromStream(ist), encoding);
	}

	private static Content rawDocFromStream(final InputStream ist)
			throws IOException {
		return RefInformator.REF_INFORMATOR.toContent(ist);
	}

	private static XmlElement xmlFromStream(final InputStream ist)
			throws Exception {
		// Closing the reader also closes the given stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ist, "Cp1251"))) {
			XmlElement xml = new XmlElement();
			xml.parseFromReader(reader);
			return xml;
		}
	}
}
