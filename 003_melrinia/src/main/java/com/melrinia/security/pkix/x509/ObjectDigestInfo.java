package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class that specifies information about an object which is some form of data to be hashed.
 */
public class ObjectDigestInfo extends PrimitiveBase {

    private final ASN1Enumerated digestedObjectType;
    private final PolicyOid otherObjectTypeId;
    private final AlgorithmIdentifier digestAlgorithm;
    private final BitString objectDigest;

    /**
     *
     * @param digestedObjectType  the type of digested object.
     * @param otherObjectTypeId  the OID of another object type; may be null.
     * @param digestAlgorithm  the algorithm used to hash the object.
     * @param objectDigest  holds the hash of the object.
     */
    public ObjectDigestInfo(ASN1Enumerated digestedObjectType,
                            PolicyOid otherObjectTypeId,
                            AlgorithmIdentifier digestAlgorithm,
                            BitString objectDigest) {
        super(ObjectDigestInfo.class);
        // Only the digested object type, algorithm and digest are mandatory; the other-type OID
        // may stay null.
        PKIXUtils.verifyNotNull(digestedObjectType, digestAlgorithm, objectDigest);
        this.digestedObjectType = digestedObjectType;
        this.digestAlgorithm = digestAlgorithm;
        this.objectDigest = objectDigest;
        this.otherObjectTypeId = otherObjectTypeId;
    }

    public ASN1Enumerated getDigestedObjectType() {
        return digestedObjectType;
    }

    public PolicyOid getOtherObjectTypeId() {
        return otherObjectTypeId;
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public BitString getObjectDigest() {
        return objectDigest;
    }

    public static final Decoder2 DECODER = new CertificateListTemplate();

    /**
     * Any DecodingException from the BER input is rethrown as a PKIXException with code 2, so
     * callers only handle PKIX errors.
     */
    public static ObjectDigestInfo decode(byte[] value) throws PKIXException {
        try {
            return (ObjectDigestInfo) BerUtil.decode(DECODER, value);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag klass, OutputStream _out) throws IOException {
        // The order of the fields sets the DER layout, so decoding relies on it. The other-type
        // OID is left out entirely when it is null.
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(digestedObjectType);
        seq.addOptional(otherObjectTypeId);
        seq.add(digestAlgorithm);
        seq.add(objectDigest);
        seq.encode(klass, _out);
    }

}
