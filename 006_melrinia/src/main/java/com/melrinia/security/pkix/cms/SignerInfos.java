/*
 * Holds a SignerInfos set of signers on top of SequenceBase, decoded through the TEMPLATE parser.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.SequenceBase;

/**
 * SignerInfos ::= SET OF SignerInfo
 * 
 * 
 */
public class SignerInfos extends SequenceBase {
	public static final Decoder2 TEMPLATE = new RecipientInfosParser();

	public SignerInfos() {
		super(SignerInfos.class);
	}

	/**
	 * Package-private, so only this package can wrap an existing TaggedValueSet; toString prints
	 * the inherited elements.
	 */
	SignerInfos(TaggedValueSet set) {
		super(set, SignerInfos.class);
	}

	@Override
	public String toString(){
		return "SignerInfos [set=" + this.elements + "]";
	}
}
