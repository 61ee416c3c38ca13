/*
 * Holds a block from native malloc in peer, along with its requested size; a zero result throws
 * OutOfMemoryError, and free releases the block.
 */
package com.melrinia.jni;

public class CMalloc extends CPtr {

	int size;

	protected CMalloc() {
	}

	protected static native long malloc(int size);

	public CMalloc(int size) {
		this.size = size;
		peer = malloc(size);
		if (peer == 0) {
			throw new OutOfMemoryError();
		}
	}

	public native void free();

	public int getSize() {
		return size;
	}

}
