/*
 * Holds a signed OCSP basic response and writes it as one ASN.1 sequence: the response data, the
 * signature algorithm, the signature bits and optional certificates. An instance comes either from
 * already-decoded parts or from signing the encoded response data with a SignatureAdapter. verify
 * re-encodes the response data and checks the stored signature against it. Decoding goes through
 * PARSER, which builds the object with the three-argument constructor and then calls setCerts.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificates;

import java.io.IOException;
import java.io.OutputStream;

public class BasicOcspResponse extends PrimitiveBase
{
    /**
     * Shared decoder that ResponseBytes.toBasicResponse uses to rebuild instances from octets.
     */
    public static final Decoder2 PARSER = new BasicOcspResponseParser();

    private ResponseData2 respData;
    private AlgorithmIdentifier signAlg;
    private BitString signature;
    private Certificates certs;

    /**
     * Takes parts that are already decoded, as the parser does; all three must be non-null, and
     * certs stays null until setCerts is called.
     */
    public BasicOcspResponse(ResponseData2 respData, AlgorithmIdentifier algId, BitString signature)
    {
        super(BasicOcspResponse.class);
        debug("respData = " + respData + ", algId = " + algId + ", signature = " + signature);
        PKIXUtils.verifyNotNull(respData, algId, signature);
        this.respData = respData;
        this.signAlg = algId;
        this.signature = signature;
    }

    /**
     * The signature is computed here over the current encoding of respData, so the data must be
     * complete before construction; a later setRespData does not re-sign.
     */
    public BasicOcspResponse(ResponseData2 respData, SignatureAdapter adapter) throws CryptoException
    {
        super(BasicOcspResponse.class);
        debug("respData = " + respData + ", adapter = " + adapter);
        PKIXUtils.verifyNotNull(respData, adapter);
        this.respData = respData;
        this.signAlg = adapter.getSignatureAlgorithm();
        byte[] sig = adapter.sign(respData.encode());
        // Wraps the adapter's raw signature bytes into a BitString according to the algorithm;
        // verify applies the reverse conversion.
        this.signature = CryptoConverter.signBytes2BitString(signAlg, sig);
    }

    /**
     * Re-encodes respData and checks the stored signature with the adapter. The algorithm for the
     * bit-string conversion comes from the adapter, not from signAlg.
     */
    public boolean verify(VerifyAdapter adapter) throws DecodingException, CryptoException
    {
        debug("adapter = " + adapter);
        PKIXUtils.verifyNotNull(adapter);
        return adapter.verify(respData.encode(),
                CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), signature));
    }

    public ResponseData2 getRespData()
    {
        return respData;
    }

    public void setRespData(ResponseData2 respData)
    {
        debug("respData = " + respData);
        PKIXUtils.verifyNotNull(respData);
        this.respData = respData;
    }

    public AlgorithmIdentifier getSignAlg()
    {
        return signAlg;
    }

    public void setSignAlg(AlgorithmIdentifier signAlg)
    {
        debug("signAlg = " + signAlg);
        PKIXUtils.verifyNotNull(signAlg);
        this.signAlg = signAlg;
    }

    public BitString getSignature()
    {
        return signature;
    }

    public void setSignature(BitString signature)
    {
        debug("signature = " + signature);
        PKIXUtils.verifyNotNull(signature);
        this.signature = signature;
    }

    public Certificates getCerts()
    {
        return certs;
    }

    /**
     * Unlike the other setters it accepts null, which is how the parser records an absent certs
     * field.
     */
    public void setCerts(Certificates certs)
    {
        debug("certs = " + certs);
        this.certs = certs;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException
    {
        // The element order must match BasicOcspResponseParser's registration order: respData,
        // signAlg, signature, then certs under tag [0].
        ASN1Sequence encoder = new ASN1Sequence();
        encoder.add(respData);
        encoder.add(signAlg);
        encoder.add(signature);
        encoder.addTagged(Asn1Tag.valueOf(0L), certs);
        encoder.encode(tag, out);
    }

    @Override
    public String toString()
    {
        return "BasicOCSPResponse [respData=" + respData + ", signAlg=" + signAlg + ", signature=" + signature
                + ", certs=" + certs + "]";
    }
}
