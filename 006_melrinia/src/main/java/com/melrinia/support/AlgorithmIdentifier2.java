/*
 * Holds an algorithm OID with its octet-string parameters and converts it to and from BER form.
 * Encoding writes a sequence of the OID followed by the parameters under the caller's tag.
 * Decoding passes the bytes to the shared DECODER through BerUtil and casts the result, turning
 * decoding failures into PKIXException.
 */
package com.melrinia.support;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

public class AlgorithmIdentifier2 extends PrimitiveBase {

    public static final Decoder2 DECODER = new AlgorithmIdentifier2Decoder();

    private final PolicyOid oid;
    private final OctetStringValue parameters;

    public AlgorithmIdentifier2(PolicyOid oid, OctetStringValue parameters) {
        super(AlgorithmIdentifier2.class);
        this.oid=oid;
        this.parameters=parameters;
    }

    public PolicyOid getAlgorithm(){
        return oid;
    }

    public OctetStringValue getParameters(){
        return parameters;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence enc=new ASN1Sequence();
        enc.add(oid);
        enc.add(parameters);
        enc.encode(tag, out);
    }
    public static AlgorithmIdentifier2 decode(byte[] data) throws PKIXException {
        try {
            return (AlgorithmIdentifier2)
                    BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            // A DecodingException surfaces as PKIXException with code 2, keeping the decoding
            // error as its cause.
            throw new PKIXException(2, e);
        }
    }
}
