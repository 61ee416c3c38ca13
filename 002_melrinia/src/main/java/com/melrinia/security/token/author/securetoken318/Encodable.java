package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 value that can be written in DER form.
 */
public interface Encodable {
	/**
	 * The default tag of this element.
	 */
	Tag getTag();

	/**
	 * Write this value to an output stream, with its default tag.
	 * 
	 * @param out
	 *            The stream to write to.
	 * @throws IOException
	 *             If an I/O error occurred.
	 */
	void encode(OutputStream out) throws IOException;

	/**
	 * Write this value to an output stream with the given tag.
	 * 
	 * @param h
	 *            The tag to write out; not necessarily the same as
	 *            {@link #getTag}.
	 * @param out
	 *            The stream to write to.
	 * @throws IOException
	 *             If an I/O error occurred.
	 */
	void encode(Tag h, OutputStream out)
			throws IOException;

}
