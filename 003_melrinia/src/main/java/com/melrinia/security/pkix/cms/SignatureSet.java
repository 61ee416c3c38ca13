/*
 * Wraps an ASN1Sequence of elements as a ConstructedSequence. TEMPLATE, a ContentInfoParser,
 * produces the instances that decode returns, and the package-private constructor wraps a sequence
 * that has already been decoded.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

public class SignatureSet extends ConstructedSequence {

	public static final Decoder2 TEMPLATE=new ContentInfoParser();

	public SignatureSet(){
		super(SignatureSet.class);
	}

	SignatureSet(ASN1Sequence signers){
		super(signers,SignatureSet.class);
	}

    public static SignatureSet decode(byte decoding[]) throws PKIXException{
        try{
            // The decoder's result is cast to SignatureSet, and a DecodingException is rethrown as
            // a PKIXException with INCORRECT_DECODING_ASN1.
            return (SignatureSet)BerUtil.decode(TEMPLATE,decoding);
        } catch(DecodingException ex){
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,ex);
        }
    }

}
