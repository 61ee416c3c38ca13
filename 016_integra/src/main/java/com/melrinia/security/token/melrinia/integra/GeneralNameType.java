package com.melrinia.security.token.melrinia.integra;

/**
 * Constants are listed in tag order, 0 to 8.
 */
public enum GeneralNameType {
	OTHER_NAME(Asn1Tag.of(0)),
	RFC822_NAME(Asn1Tag.of(1)),
	DNS_NAME(Asn1Tag.of(2)),
	X400_ADDRESS(Asn1Tag.of(3)),
	DIRECTORY_NAME(Asn1Tag.of(4)),
	EDI_PARTY_NAME(Asn1Tag.of(5)),
	UNIFORM_RES_ID(Asn1Tag.of(6)),
	IP_ADDRESS(Asn1Tag.of(7)),
	REGISTERED_ID(Asn1Tag.of(8));

	private Asn1Tag tag;
	
	private GeneralNameType(Asn1Tag tag) {
		this.tag = tag;
	}

	public final Asn1Tag getTag() {
		return tag;
	}
	
	/**
	 * Matches on the tag number only. Returns null for numbers outside 0 to 8.
	 */
	public static GeneralNameType fromTag(Asn1Tag r) {
		for(GeneralNameType type : GeneralNameType.values()) {
			if(type.tag.getValue() == r.getValue()) {
				return type;
			}
		}
		return null;
	}
}
