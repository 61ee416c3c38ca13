package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GOST 28147 parameters: the initialisation vector and the DKE (the packed S-box).
 * <pre>
 * GOST28147Parameters ::= SEQUENCE { iv OCTET STRING, dke OCTET STRING }
 * </pre>
 */
public class VectorParams extends PrimitiveBase {

    public static final Decoder2 PARSER = new PairDecoder();

    private final OctetStringValue iv;
    private final OctetStringValue dke;

    public VectorParams(OctetStringValue iv, OctetStringValue dke) {
        super(VectorParams.class);
        PKIXUtils.verifyNotNull(iv, dke);
        this.iv = iv;
        this.dke = dke;
    }

    public OctetStringValue getIv() {
        return iv;
    }

    public OctetStringValue getDke() {
        return dke;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(iv);
        seq.add(dke);
        seq.encode(tag, out);
    }
}
