package com.melrinia.security.token.melrinia.integra;

/**
 * Class for ASN Tag Classes
 */
public final class TagClass {

	/**
	 * The PRIMITIVE tag class.
	 */
	public static final TagClass PRIMITIVE = new TagClass("PRIMITIVE");
	
	/**
	 * The CONSTRUCTED tag class.
	 */
	public static final TagClass CONSTRUCTED = new TagClass("CONSTRUCTED");
	
	/**
	 * Only used for toString; instances are compared by identity.
	 */
	private final String name;

	private TagClass(String name) {
		this.name = name;
	}
	
	@Override
	public final String toString() {
		return name;
	}
	
}
