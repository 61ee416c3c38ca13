package com.melrinia.ui;

import java.io.OutputStream;

/**
 * <code>NullOutputStream</code> discards everything written to it
 */
class NullOutputStream extends OutputStream {

	/**
	 * Bulk writes fall back to this method, so everything written is dropped.
	 */
	@Override
	public void write(int b) {
		// Do nothing - intentionally!
	}
}
