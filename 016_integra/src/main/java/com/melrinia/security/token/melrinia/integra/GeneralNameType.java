/*
 * Maps each GeneralName kind to its context tag number, 0 through 8, and back.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;

public enum GeneralNameType {
	OTHER_NAME(Asn1Tag.valueOf(0)),
	RFC822_NAME(Asn1Tag.valueOf(1)),
	DNS_NAME(Asn1Tag.valueOf(2)),
	X400_ADDRESS(Asn1Tag.valueOf(3)),
	DIRECTORY_NAME(Asn1Tag.valueOf(4)),
	EDI_PARTY_NAME(Asn1Tag.valueOf(5)),
	UNIFORM_RES_ID(Asn1Tag.valueOf(6)),
	IP_ADDRESS(Asn1Tag.valueOf(7)),
	REGISTERED_ID(Asn1Tag.valueOf(8));

	private Asn1Tag tag;
	
	private GeneralNameType(Asn1Tag tag) {
		this.tag = tag;
	}

	public final Asn1Tag getTag() {
		return tag;
	}
	
	public static GeneralNameType fromTag(Asn1Tag tag) {
		for(GeneralNameType type : GeneralNameType.values()) {
			// Only tag numbers are compared, not tag class; an unknown number yields null.
			if(type.tag.getNumber() == tag.getNumber()) {
				return type;
			}
		}
		return null;
	}
}
