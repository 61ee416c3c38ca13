package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.util.BitString;
import com.melrinia.crl.Sequence;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.EncodableObject;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The crypto signature, used in OCSP request/response
 * 
 */
public class OcspSignature extends EncodableObject {

    private AlgorithmIdentifier algId;
    private BitString signature;
    private CertificateList certs;

    public static final TagTypeMap TEMPLATE = new SignatureParser();

    /**
     * Create an object with the given values
     * 
     * @param algId
     *            algorithm identifier
     * @param signature
     *            signature value
     */
    public OcspSignature(final AlgorithmIdentifier algId,
            final BitString signature) {
        super(OcspSignature.class);
        trace("algId = " + algId + ", signature = " + signature);
        // All three fields except certs are required, and certs may stay null.
        PKIXUtils.verifyNotNull(algId, signature);
        this.algId = algId;
        this.signature = signature;
    }

    /**
     * Create object with filled fields.
     * 
     * @param req
     *            request to sign
     * @param adapter
     *            the adapter used for signing
     * @throws CryptoException
     *             if there are errors performed on request or with crypto
     *             adapter
     */
    public OcspSignature(final TbsRequest req,
            final SignatureAdapter adapter) throws CryptoException {
        super(OcspSignature.class);
        trace("req = " + req + ", adapter = " + adapter);
        PKIXUtils.verifyNotNull(adapter, req);
        algId = adapter.getSignatureAlgorithm();
        // The request is encoded and signed, then the raw signature is wrapped into a BIT STRING
        // in the form the signer's algorithm dictates.
        signature = CryptoConverter.toBitString(algId, adapter
                .sign(req.encode()));
    }

    /**
     * Is the signature correct? Verify the signature of request with
     * corresponding crypto adapter
     * 
     * @param req
     *            request to verify
     * @param adapter
     *            the adapter used for verification
     * @return true if the signature is correct. False if the signature is wrong
     * @throws CryptoException
     *             if there are errors performed on request or with crypto
     *             adapter
     */
    public boolean verify(final TbsRequest req,
            final VerifyAdapter adapter) throws CryptoException {
        trace("adapter = " + adapter + ", req = " + req);
        PKIXUtils.verifyNotNull(adapter, req);
        try {
            // The stored BIT STRING is converted using the verifier's algorithm rather than the
            // stored algId, so the adapter must match the algorithm that produced the signature.
            return adapter.verify(req.encode(), CryptoConverter
                    .fromBitString(adapter.getSignatureAlgorithm(),
                            signature));
        } catch (final BasicResponseException e) {
            // Conversion failures surface as CryptoException; a signature that merely does not
            // match yields false instead.
            throw new CryptoException(e);
        }
    }

    /**
     * @return the algId
     */
    public AlgorithmIdentifier getAlgId() {
        return algId;
    }

    /**
     * @param algId
     *            AlgorithmIdentifier
     */
    public void setAlgId(final AlgorithmIdentifier algId) {
        trace("algId = " + algId);
        PKIXUtils.verifyNotNull(algId);
        this.algId = algId;
    }

    /**
     * @return the signature
     */
    public BitString getSignature() {
        return signature;
    }

    /**
     * @param signature
     *            the signature to set
     */
    public void setSignature(final BitString signature) {
        trace("signature = " + signature);
        PKIXUtils.verifyNotNull(signature);
        this.signature = signature;
    }

    /**
     * @return the certs
     */
    public CertificateList getCerts() {
        return certs;
    }

    /**
     * @param certs
     *            the certs to set
     */
    public void setCerts(final CertificateList certs) {
        trace("certs = " + certs);
        // Null is allowed here and means the optional certificate list is omitted.
        this.certs = certs;
    }

    @Override
    public void encode(final Asn1Tag header, final OutputStream output)
            throws IOException {
        final Sequence seq = new Sequence();
        seq.add(algId);
        seq.add(signature);
        // Certs may be null; the result must stay readable by SignatureParser, which treats the
        // [0] element as optional.
        seq.addTagged(Asn1Tag.valueOf(0L), certs);
        seq.encode(header, output);
    }

    @Override
    public String toString() {
        return "Signature [algId=" + algId + ", signature=" + signature
                + ", certs=" + certs + "]";
    }

}
