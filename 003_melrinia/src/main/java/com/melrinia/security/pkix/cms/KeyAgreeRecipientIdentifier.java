/*
 * Represents a two-way choice for naming a key-agreement recipient: either an
 * IssuerAndSerialNumber or a value carried under context tag [0]. The choice is kept in type and
 * the chosen value in the inherited inner field. getTag derives the encoding tag from type, and
 * typeFromTag maps a tag read back to a choice. The typed getters return null for the branch that
 * was not chosen. The static decode parses bytes through CODEC.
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

public class KeyAgreeRecipientIdentifier extends TaggedPrimitive{
    
    public static final Decoder2 CODEC=new KeyAgreeRecipientIdentifierParser();

    private final KeyAgreeRecipientIdentifier.Type type;
    
    /**
     * Package-private, so code outside the package goes through the two factories, each of which
     * pairs a type with its matching inner class.
     */
    KeyAgreeRecipientIdentifier(KeyAgreeRecipientIdentifier.Type type,TaggedEncodable inner){
        super(KeyAgreeRecipientIdentifier.class,inner);
        this.type=type;
    }
    
    
    public static KeyAgreeRecipientIdentifier ofIssuerAndSerialNumber(IssuerAndSerialNumber s){
        return new KeyAgreeRecipientIdentifier(KeyAgreeRecipientIdentifier.Type.ISSUER_AND_SERIAL_NUMBER,s);
    }
    
    public static KeyAgreeRecipientIdentifier ofKeyId(EncryptedContentInfo keyId){
        return new KeyAgreeRecipientIdentifier(KeyAgreeRecipientIdentifier.Type.R_KEY_ID,keyId);
    }
    
    public static KeyAgreeRecipientIdentifier decode(byte[] data) throws PKIXException{
        try {
            return (KeyAgreeRecipientIdentifier) BerUtil.decode(CODEC,data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,ex);
        }
    }
    
    
    public Type getType(){
        return type;
    }

    @Override
    public Asn1Tag getTag() {
        
        // The issuer branch is encoded with IssuerAndSerialNumber's own tag, and the other branch
        // is asserted to be R_KEY_ID and uses context tag [0].
        if(this.type==Type.ISSUER_AND_SERIAL_NUMBER)
            return IssuerAndSerialNumber.TAG;
        else{
            Asn1Assert.assertTrue(type==Type.R_KEY_ID);
            return Asn1Tag.valueOf(0);
        }
            
    }

    
    
    /**
     * Returns null rather than throwing when the other choice is held; the cast relies on the type
     * having been paired with an IssuerAndSerialNumber.
     */
    public IssuerAndSerialNumber getIssuerAndSerialNumber(){
        if(this.type==Type.ISSUER_AND_SERIAL_NUMBER)
            return (IssuerAndSerialNumber) this.inner;
        else
            return null;
    }
    
    public EncryptedContentInfo getKeyId(){
        if(this.type==Type.R_KEY_ID)
            return (EncryptedContentInfo) this.inner;
        else
            return null;
    }
    
    public boolean isIssuerAndSerialNumber(){
        return this.type==Type.ISSUER_AND_SERIAL_NUMBER;
    }
    
    public boolean isKeyId(){
        return this.type==Type.R_KEY_ID;
    }
    
    // Tag number 0 selects the key id choice, any other tag the issuer and serial number
    static Type typeFromTag(Asn1Tag tag){
        // Only the tag number is compared, not its class. For example, a universal SEQUENCE tag
        // (number 16) maps to ISSUER_AND_SERIAL_NUMBER, while any tag numbered 0 maps to R_KEY_ID.
        if(tag.getNumber()==0L)
            return Type.R_KEY_ID;
        else
            return Type.ISSUER_AND_SERIAL_NUMBER;
    }
    
    public enum Type{
        ISSUER_AND_SERIAL_NUMBER,
        R_KEY_ID;
        public static Type[] getValues(){
            // Callers get their own array, so changing it does not affect the enum.
            return values().clone();
        }
    }

}
