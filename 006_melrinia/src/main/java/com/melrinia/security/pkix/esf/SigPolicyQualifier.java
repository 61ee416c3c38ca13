/*
 * Pairs a policy qualifier OID with a value of any encodable type, encoded as SEQUENCE { oid,
 * value } in that order. decode parses bytes through TEMPLATE, a
 * SignaturePolicyQualifierInfoDecoder. It turns a DecodingException into a PKIXException with the
 * INCORRECT_DECODING_ASN1 code.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SigPolicy Qualifier
 * 
 */
public class SigPolicyQualifier extends PrimitiveBase {

    public static final Decoder2 TEMPLATE = new SignaturePolicyQualifierInfoDecoder();

    private PolicyOid oid;
    private TaggedEncodable value;

    /**
     * Both arguments go through PKIXUtils.verifyNotNull; the setters below assign their argument
     * without that call.
     */
    public SigPolicyQualifier(final PolicyOid oid, final TaggedEncodable value) {
        super(SigPolicyQualifier.class);
        PKIXUtils.verifyNotNull(oid, value);

        this.oid = oid;
        this.value = value;
    }

    /**
     * Метод декодирует массив байт в объект {@link SigPolicyQualifier}.
     * 
     * @param value массив байт для декодирования
     * @return декодированный объект
     * @throws PKIXException ошибка декодировании массива байт
     */
    public static SigPolicyQualifier decode(final byte[] value) throws PKIXException {
        try {
            return (SigPolicyQualifier) BerUtil.decode(TEMPLATE, value);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    public PolicyOid getOid() {
        return oid;
    }

    public void setOid(final PolicyOid oid) {
        this.oid = oid;
    }

    public TaggedEncodable getValue() {
        return value;
    }

    public void setValue(final TaggedEncodable value) {
        this.value = value;
    }

    @Override
    public void encode(final Asn1Tag tag, final OutputStream out) throws IOException {
        // Builds a fresh ASN1Sequence on each call and encodes it under the tag the caller
        // supplies. The same object can therefore be written with different outer tags.
        final ASN1Sequence sequence = new ASN1Sequence();

        sequence.add(oid);
        sequence.add(value);

        sequence.encode(tag, out);
    }

}
