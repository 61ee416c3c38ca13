/*
 * Models a choice among three kinds of certificate entry, storing the chosen kind as an immutable
 * Type beside the inner value held by TaggedPrimitive. The static factories fix which value type
 * goes with which Type. getTag maps the Type to the tag written on encode, and typeOf maps a
 * decoded tag number back to a Type, so the two mappings must be changed together.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.x509.AlgorithmDigest;
import com.melrinia.security.pkix.x509.Certificate;

public class CertificateChoices extends TaggedPrimitive{
	public static final Decoder2 TEMPLATE = new CertificateChoicesParser();

	private final Type type;

	public Type getType() {
		return type;
	}

	CertificateChoices(Type type, TaggedEncodable value){
		super(CertificateChoices.class,value);
		this.type=type;
	}

	public static CertificateChoices ofCertificate(Certificate value){
		return new CertificateChoices(Type.CERTIFICATE, value);
	}

	public static CertificateChoices ofV2AttrCert(AlgorithmDigest value){
		return new CertificateChoices(Type.V2ATTR_CERT, value);
	}

	public static CertificateChoices ofOther(IssuerSerialPair value){
		return new CertificateChoices(Type.OTHER, value);
	}
	
	public static CertificateChoices decode(byte decoding[])throws PKIXException{
		try{
			return (CertificateChoices)BerUtil.decode(TEMPLATE, decoding);
		} catch(DecodingException ex){
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,ex);
		}
	}

	@Override
	public Asn1Tag getTag() {
		// CERTIFICATE keeps the certificate's own tag, while the other two alternatives use tag
		// numbers 2 and 3, which typeOf reads back.
		switch(type){
		case CERTIFICATE:
			return Certificate.TAG;
		case V2ATTR_CERT:
			return Asn1Tag.valueOf(2);
		default:
			// Reached only for OTHER while the enum has three constants; the assertion trips if a
			// new constant is added without its own case.
			Asn1Assert.assertTrue(type==Type.OTHER);
			return Asn1Tag.valueOf(3);
		}
	}

	/**
	 * Returns null rather than throwing when the choice holds another type, so call isCertificate
	 * first or test the result.
	 */
	public Certificate getCertificate(){
		if(type==Type.CERTIFICATE)
			return (Certificate)inner;
		return null;
	}

	public AlgorithmDigest getV2AttrCert(){
		if(type==Type.V2ATTR_CERT)
			return (AlgorithmDigest)inner;
		return null;
	}

	public IssuerSerialPair getOther(){
		if(type==Type.OTHER)
			return (IssuerSerialPair)inner;
		return null;
	}

	public boolean isCertificate(){
		if(type==Type.CERTIFICATE)
			return true;
		return false;
	}	
	
	public boolean isV2AttrCert(){
		if(type==Type.V2ATTR_CERT)
			return true;
		return false;
	}

	public boolean isOther(){
		if(type==Type.OTHER)
			return true;
		return false;
	}

	/** Maps the tag number of a decoded choice to its type. */
	static Type typeOf(Asn1Tag tag){
		// Any number other than 2 or 3 falls through to CERTIFICATE; for example, tag number 0
		// yields CERTIFICATE.
		switch((int)tag.getNumber()){
		case 2:
			return Type.V2ATTR_CERT;
		case 3:
			return Type.OTHER;
		default:
			return Type.CERTIFICATE;
		}
	}

    /**
     * Nested class of {@link CertificateChoices}
     */
    public enum Type {
    	CERTIFICATE,
    	V2ATTR_CERT,
    	OTHER;
	
    	/**
    	 * Creates copy of values of enumeration.
    	 * @return Clone of array by {@link #values()}
    	 */
    	public static Type[] copyValues(){
    		return values().clone();
    	}
    }
}
