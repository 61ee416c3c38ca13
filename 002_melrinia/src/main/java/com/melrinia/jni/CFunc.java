/*
 * Wraps a native function found by library and symbol name: the constructor maps the convention
 * string to conv (C is 0, JNI is 1), then stores what find returns in peer for callInt to use.
 */
package com.melrinia.jni;

public class CFunc extends CPtr {

	int conv;

	private native long find(String libName, String symName);

	private void translateConv(String conv) {
		if (conv.equals("C"))
			this.conv = 0;
		else if (conv.equals("JNI"))
			this.conv = 1;
		else
			throw new IllegalArgumentException(
					"unrecognized calling convention: " + conv);		
	}

	public CFunc(String libName, String symName, String conv) {
		// The convention is checked before the lookup, so an unknown name throws before find runs.
		translateConv(conv);
		peer = find(libName, symName);
	}

	/**
	 * A plain C function of the library (the C calling convention).
	 */
	public CFunc(String libName, String symName) {
		this(libName, symName, "C");
	}

	private CFunc() {
	}

	public native int callInt(Object[] args);

	static {
		initIDs();
	}

	private static native void initIDs();
}
