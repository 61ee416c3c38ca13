package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * A request to the local IBTP server, read after its header: the service path (e.g.
 * "/ibank/LOAD_DOC") gives the request id and, by its folder, the "root" parameter; the header
 * fields are the parameters, found in any letter case. A plain Request has no body.
 */
class Request {
	/** Service names to read under another name; none are known. */
	static final Hashtable SERVICE_ALIASES = new Hashtable();

	protected IBTPRequestHeader request;

	Request(IBTPRequestHeader request) {
		this.request = request;
	}

	public ServiceRequest3 read() throws IOException {
		return readHeader();
	}

	protected ServiceRequest3 readHeader() {
		String path = request.getServiceName();
		int slash = path.lastIndexOf('/');
		String name = path.substring(slash + 1);
		if (SERVICE_ALIASES.containsKey(name)) {
			name = (String) SERVICE_ALIASES.get(name);
		}
		Properties params = new CaseInsensitiveProperties(this);
		for (Enumeration keys = request.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			params.put(key, request.get(key));
		}
		if (slash > 0) {
			params.put("root", path.substring(path.lastIndexOf('/', slash - 1) + 1, slash));
		}
		return new ServiceRequest3(null, name, params, null);
	}

	/** The request body: the header's content length of bytes, none when it gives no length. */
	protected InputStream readBody(InputStream in) throws IOException {
		int length = request.getContentLength();
		byte[] body = new byte[Math.max(length, 0)];
		for (int read = 0; read < body.length;) {
			int n = in.read(body, read, body.length - read);
			if (n < 0) {
				throw new IOException("Unexpected end of request body");
			}
			read += n;
		}
		return new ByteArrayInputStream(body);
	}

	/** Unpacks a body sent with Format gzip or zip (deflate); any other body is read as it is. */
	protected InputStream wrapFormat(InputStream in, String format) throws IOException {
		if ("gzip".equals(format)) {
			return new GZIPInputStream(in);
		}
		if ("zip".equals(format)) {
			return new InflaterInputStream(in);
		}
		return in;
	}

	protected static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
