package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base for streams that can end their own encoding while the stream beneath stays open for more
 * writes.
 */
public abstract class FinishableOutputStream extends OutputStream {

	/**
	 * Finishes the stream without closing the underlying stream.
	 * <p> 
	 * The <code>finish</code> method of <code>FinishableOutputStream</code>
	 * does nothing.
	 *
	 * @throws     IOException  if an I/O error occurs.
	 */
	public void finish() throws IOException {}

}
