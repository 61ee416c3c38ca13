/*
 * A two-way choice that wraps either a certificate list or an IdentifierValue, recorded in the
 * type field and usually set through the ofCrl and ofOther factories. The type decides which tag
 * the choice reports, CertificateList.TAG for CRL and context tag 1 for OTHER. It also decides
 * which typed getter returns the inner value, while the other getter returns null. getTypeByTag
 * maps a tag number back to a type.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;

public class RevocationInfoChoice extends TaggedPrimitive {

    public  enum Type {
        CRL, OTHER
    }
    
    private final Type type;
    
    /**
     * Package-private, so code outside the package can create instances only through the
     * factories, each of which pairs a type with its matching value class.
     */
    RevocationInfoChoice(Type type,TaggedEncodable value) {
        super(RevocationInfoChoice.class,value);
        this.type= type;
    }
    
    public static RevocationInfoChoice ofCrl(CertificateList crl){
        return new RevocationInfoChoice(Type.CRL, crl);
    }
    
    public static RevocationInfoChoice ofOther(IdentifierValue other){
        return new RevocationInfoChoice(Type.OTHER, other);
    }
    
    /**
     * Decodes the whole array with PARSER and casts the result. A DecodingException is rethrown as
     * a PKIXException with INCORRECT_DECODING_ASN1 and the original cause.
     */
    public static RevocationInfoChoice decode(byte []data) throws PKIXException{
        try {
            return (RevocationInfoChoice) BerUtil.decode(PARSER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }
    
    
    public Type getType(){
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        if(type==Type.CRL){
            return CertificateList.TAG;
        }else{
            Asn1Assert.assertTrue(type==Type.OTHER);
            return Asn1Tag.valueOf(1L);
        }
    }
    
    public CertificateList getCrl(){
        if(type==Type.CRL){
            // The cast holds for instances from ofCrl, which accepts only a CertificateList.
            return (CertificateList)inner;
        }else{
            return null;
        }
    }
    
    public IdentifierValue getOther(){
        if(type==Type.OTHER){
            return (IdentifierValue)inner;
        }else{
            return null;
        }
    }
    
    /**
     * Equivalent to getType() == Type.CRL.
     */
    public boolean isCrl(){
        if(type==Type.CRL){
            return true;
        }else{
            return false;
        }
    }
    
    public boolean isOther(){
        if(type==Type.OTHER){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Определяет вариант выбора по тегу закодированного элемента
     */
    static Type getTypeByTag(Asn1Tag tag){
        // Only the tag number is compared and the tag class is ignored. Any number other than 1
        // gives CRL; for example, number 0 and the universal SEQUENCE number 16 both map to CRL.
        if(tag.getNumber()==1L){
            return Type.OTHER;
        }else{
            return Type.CRL;
        }
    }
    
    public static final Decoder2 PARSER = new RevocationInfoChoiceParser();
    

}
