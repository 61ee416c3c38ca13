/*
 * Maps the integer resource type codes 0 to 8 to their text names; each constant's value is its
 * index in name, so the two must keep the same order.
 */
package com.melrinia.entity;

public final class ResourceType {
	public final static int LISP_MODULE= 0;
	public final static int XML= 1;
	public final static int PROPERTIES= 2;
	public final static int JAVA_CLASS= 3;
	
	public final static int REF_XML= 4;
	public final static int IMAGE= 5;
	public final static int LISP_DEBUG= 6;
	public final static int JAVASCRIPT= 7;
	public final static int JSON= 8;
	
	private static final String[] name= {
			"lisp-module",
			"xml",
			"properties",
			"java-class",
			"ref-xml",
			"image",
			"lisp-debug",
			"javascript",
			"json"
	};
	
	private ResourceType() {}
	
	public static String getTypeName(int code) {
		// Any code outside the array, such as -1 or 9, throws.
		if(code < 0 || code >= name.length)
			throw new RuntimeException("Unsupported resource type code: " + code);
		
		return name[code];
	}
}
