/*
 * An immutable value that pairs an integer id with a name and a description. All three are fixed
 * at construction, and toString prints them in a bracketed form.
 */
package com.melrinia.util.security;

public class CertificateStatus {

	public CertificateStatus(int id, String name, String description) {
		super();
		this.id = id;
		this.name = name;
		this.description = description;
	}
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		return "CertificateStatus [id=" + id + ", name=" + name
				+ ", description=" + description + "]";
	}
	
	private final int id;
	private final String name;
	private final String description;	
	
	/**
	 * Plain integer codes from zero to four. Nothing in this class links them to the id field.
	 */
	public final static int STATUS_CODE_0 = 0;
	public final static int STATUS_CODE_1 = 1;
	public final static int STATUS_CODE_2 = 2;
	public final static int STATUS_CODE_3 = 3;
	public final static int STATUS_CODE_4 = 4;
	

}
