/*
 * Adds a name and a directory type to the bic value inherited from BIC. It exposes the three
 * values as text and as a DefaultContent under the keys BIK, BANK_NAME and DIRECTORY_TYPE.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

public class UkrainSWIFTInfo extends BIC {

	public String name;
	public String directory_type;
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("bic=" + bic + ", ");
		sb.append("name=" + name + ", ");
		sb.append("directory_type=" + directory_type);
		return sb.toString();
	}
	
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent def = new DefaultContent("");
		def.add("BIK", bic);
		def.add("BANK_NAME", name);
		def.add("DIRECTORY_TYPE", directory_type);
		return def;
	}
	
}
