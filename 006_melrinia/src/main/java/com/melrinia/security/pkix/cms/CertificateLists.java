/*
 * An element list built either empty or from an already parsed set. Its string form shows the
 * wrapped elements.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.ElementList;

public class CertificateLists extends ElementList {
	public static final Decoder2 decoder = new ContentInfoDecoder2();
	
	public CertificateLists() {
		super(CertificateLists.class);
	}
	
	CertificateLists(TaggedValueSet set) {
		super(set, CertificateLists.class);
	}
	
	@Override
	public String toString() {
		return "CertificateLists [set=" + elements + "]";
	}
	
}
