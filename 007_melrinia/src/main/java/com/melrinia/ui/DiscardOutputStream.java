/*
 * An OutputStream whose write ignores every byte, so all output is dropped.
 */
package com.melrinia.ui;

import java.io.OutputStream;

class DiscardOutputStream extends OutputStream {
	@Override
	public void write(int b) {
	}
}
