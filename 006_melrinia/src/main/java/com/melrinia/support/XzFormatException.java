package com.melrinia.support;

/**
* Thrown if the input data is not in the XZ format.
*/
public class XzFormatException extends XzException {
	private static final long FORMAT_ID = 3L;
	/**
	* Creates a new XzFormatException.
	*/
	public XzFormatException() {
		// The message is fixed; no cause or input detail is attached.
		super("Input is not in the XZ format");
	}
}
