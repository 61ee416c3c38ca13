/*
 * A mutable pair of an identifier and an arbitrary encodable value, written as a two-entry
 * SEQUENCE and decoded from bytes through PARSER. Both fields stay non-null, because the
 * constructor and each setter check their argument before storing it.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Структура SEQUENCE из идентификатора и значения.
 * 
 * 
 */
public class IdentifierValue extends PrimitiveBase {
    private PolicyOid identifier;
    private TaggedEncodable value;
    
    public IdentifierValue(PolicyOid identifier,TaggedEncodable value){
        super(IdentifierValue.class);
        PKIXUtils.verifyNotNull(identifier,value);
        this.identifier=identifier;
        this.value=value;
    }
    
    /**
     * Decodes the whole array with PARSER and casts the result. A DecodingException becomes a
     * PKIXException carrying INCORRECT_DECODING_ASN1, with the original exception as its cause.
     */
    public static IdentifierValue decode(byte [] data) throws PKIXException{
        try {
            return (IdentifierValue) BerUtil.decode(PARSER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }
    
    public void setIdentifier(PolicyOid identifier){
        // The null check runs before assignment, so a rejected call leaves the old identifier in
        // place.
        PKIXUtils.verifyNotNull(identifier);
        this.identifier=identifier;
    }

    public void setValue(TaggedEncodable value){
        PKIXUtils.verifyNotNull(value);
        this.value=value;
    }
    
    public PolicyOid getIdentifier(){
        return this.identifier;
    }
    
    public TaggedEncodable getValue(){
        return this.value;
    }

    @Override
    public void encode(Asn1Tag prevTag, OutputStream out)
        throws IOException {
        // Entry order is identifier first, then value. prevTag is passed only to the enclosing
        // sequence encode, not to the entries.
        ASN1Sequence seq=new ASN1Sequence();
        seq.addEntry(identifier);
        seq.addEntry(value);
        seq.encode(prevTag, out); 
    }
    
    /**
     * Shared decoder that decode(byte[]) relies on, created once at class initialisation.
     */
    public static final Decoder2 PARSER=new DigestedDataTemplate();
}
