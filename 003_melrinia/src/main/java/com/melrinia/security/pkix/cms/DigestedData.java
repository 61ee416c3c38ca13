/*
 * An immutable structure of version, digest algorithm and encapsulated content that encodes itself
 * as a SEQUENCE and decodes from bytes through PARSER. Construction requires a non-null version
 * and algorithm, but the content may be null. The one-argument constructor relies on this,
 * supplying the default version 0 and no content.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Класс для описания структуры данных для хранения хешированных данных 
 * 
 * 
 */
public class DigestedData extends PrimitiveBase {
    /**
     * Значение настройки поля version по умолчанию
     */
    public static final AsnInteger DEFAULT_VERSION=new AsnInteger(0L);
    
    
    private final AsnInteger version;
    private final KekRecipientInfo digestAlgorithm;
    private final AttributeSet2 encapContentInfo;
    
    public DigestedData(AsnInteger version,
        KekRecipientInfo digestAlgorithm,
        AttributeSet2 encapContentInfo){
        super(DigestedData.class);
        
        // Only version and digestAlgorithm are checked here, which is what lets the short
        // constructor pass null content.
        PKIXUtils.verifyNotNull(version,digestAlgorithm);
        
        this.version=version;
        this.digestAlgorithm=digestAlgorithm;
        this.encapContentInfo=encapContentInfo;
    }
    public DigestedData(KekRecipientInfo digestAlgorithm){
        // Example: new DigestedData(alg) gives version 0 (the shared DEFAULT_VERSION instance),
        // the given algorithm and a null content field.
        this(DEFAULT_VERSION,digestAlgorithm,null);
    }

    /**
     * @return the version
     */
    public AsnInteger getVersion() {
        return version;
    }

    /**
     * @return the digestAlgorithm
     */
    public KekRecipientInfo getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * @return the encapContentInfo
     */
    public AttributeSet2 getEncapContentInfo() {
        return encapContentInfo;
    }
    
    /**
     * Runs the shared PARSER over the whole byte array and casts the result. A DecodingException
     * is rethrown as a PKIXException with the INCORRECT_DECODING_ASN1 code, and the original
     * exception is kept as its cause.
     */
    public static DigestedData decode(byte [] data) throws PKIXException{
        try {
            return (DigestedData) BerUtil.decode(PARSER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag prevTag, OutputStream out)
        throws IOException {
        ASN1Sequence seq=new ASN1Sequence();
        seq.addEntry(version);
        seq.addEntry(digestAlgorithm);
        // The content goes under context tag 1, the same number DigestedDataParser registers for
        // the AttributeSet2 entry, so written and read layouts agree.
        seq.addTagged(Asn1Tag.valueOf(1L), encapContentInfo);
        seq.encode(prevTag, out);
    }
    
    /**
     * A static final field, so it is set during class initialisation, before decode can use it,
     * even though it is declared last.
     */
    public static final Decoder2 PARSER=new DigestedDataParser();


}
