package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

/**
 * Holds id, code, code_bank, okpo and priority strings. It renders them as text and as a
 * DefaultContent keyed by upper-case field names, and uses id as the external id.
 */
public class UkrainSWIFTInfoAsp extends CommonRef {

	public String id;
	public String code;
	public String code_bank; 
	public String okpo;
	public String priority;
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id= " + id + ", ");
		sb.append("code=" + code + ", ");
		sb.append("code_bank=" + code_bank + ", ");
		sb.append("okpo=" + okpo + ", ");
		sb.append("priority=" + priority);
		return sb.toString();
	}
	
	public DefaultContent toDefaultContentWithNames() {
		DefaultContent def = new DefaultContent("");
		// String.valueOf turns a null id into the text "null", while the other fields are added as
		// they are, nulls included.
		def.add("ID", String.valueOf(id));
		def.add("CODE", code);
		def.add("CODE_BANK", code_bank);
		def.add("OKPO", okpo);
		def.add("PRIORITY", priority);
		return def;
	}

	public String getExternalId() {
		return id;
	}
			

}
