/*
 * Holds a signed OCSP basic response, made of the response data, the signature algorithm, the
 * signature bits and an optional certificate chain, and encodes them as one ASN.1 SEQUENCE in that
 * order. The second constructor makes the signature itself: it encodes the response data and
 * passes those bytes to a SignatureAdapter. verify re-encodes the same data and checks it against
 * the stored signature through a VerifyAdapter. Signing and verifying both depend on
 * tbsResponseData encoding to the same bytes each time. The constructors and setters keep every
 * field except certs non-null.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.CertificateChain;

import java.io.IOException;
import java.io.OutputStream;

public class BasicOCSPResponse extends PrimitiveBase {

    public static final Decoder2 DECODER = new SingleResponseTemplate();

    private ResponseData tbsResponseData;
    private AlgorithmIdentifier signatureAlgorithm;
    private BitString signature;
    /**
     * Optional chain of certificates that may be null, unlike the other three fields, since its
     * setter makes no null check.
     */
    private CertificateChain certs;

    public BasicOCSPResponse(ResponseData responseData, AlgorithmIdentifier sigAlgID, BitString signature) {
        super(BasicOCSPResponse.class);
        debug("respData = " + responseData + ", algId = " + sigAlgID + ", signature = " + signature);

        PKIXUtils.verifyNotNull(responseData, sigAlgID, signature);
        this.tbsResponseData = responseData;
        this.signatureAlgorithm = sigAlgID;
        this.signature = signature;
    }

    /**
     * Encodes responseData, has the adapter sign those bytes, then turns the raw signature into a
     * BitString for the adapter's algorithm. That algorithm is also stored as signatureAlgorithm.
     * A signing failure surfaces as CryptoException.
     */
    public BasicOCSPResponse(ResponseData responseData, SignatureAdapter sigAdapter) throws CryptoException {
        super(BasicOCSPResponse.class);
        debug("respData = " + responseData + ", adapter = " + sigAdapter);

        PKIXUtils.verifyNotNull(responseData, sigAdapter);

        this.tbsResponseData = responseData;
        this.signatureAlgorithm = sigAdapter.getSignatureAlgorithm();
        this.signature = CryptoConverter.signBytes2BitString(
                this.signatureAlgorithm, sigAdapter.sign(
                        tbsResponseData.encode()));
    }

    /**
     * Re-encodes the response data and converts the stored BitString back to raw bytes for the
     * adapter's own algorithm, then returns whatever the adapter's check reports.
     */
    public boolean verify(VerifyAdapter verifyAdapter) throws DecodingException, CryptoException {
        debug("adapter = " + verifyAdapter);
        PKIXUtils.verifyNotNull(verifyAdapter);

        return verifyAdapter.verify(
                tbsResponseData.encode(),
                CryptoConverter.signBitString2Bytes(
                        verifyAdapter.getSignatureAlgorithm(),
                        this.signature));
    }

    public ResponseData getTbsResponseData() {
        return tbsResponseData;
    }

    /**
     * Replacing the data does not re-sign, so the stored signature only verifies if it was made
     * over the new data's encoding.
     */
    public void setTbsResponseData(ResponseData tbsResponseData) {
        debug("respData = " + tbsResponseData);
        PKIXUtils.verifyNotNull(tbsResponseData);
        this.tbsResponseData = tbsResponseData;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
        debug("signAlg = " + signatureAlgorithm);
        PKIXUtils.verifyNotNull(signatureAlgorithm);
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public BitString getSignature() {
        return signature;
    }

    public void setSignature(BitString signature) {
        debug("signature = " + signature);
        PKIXUtils.verifyNotNull(signature);
        this.signature = signature;
    }

    public CertificateChain getCerts() {
        return certs;
    }

    public void setCerts(CertificateChain certs) {
        debug("certs = " + certs);

        this.certs = certs;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream outputStream) throws IOException {
        ASN1Sequence asn1Seq = new ASN1Sequence();
        asn1Seq.add(this.tbsResponseData);
        asn1Seq.add(this.signatureAlgorithm);
        asn1Seq.add(this.signature);
        // Certificates are added as an EXPLICIT context 0 element, left out when null.
        asn1Seq.addExplicitOptional(Asn1Tag.valueOf(0L), this.certs);
        asn1Seq.encode(tag, outputStream);
    }

    @Override
    public String toString() {
        return "BasicOCSPResponse [respData=" + this.tbsResponseData + ", signAlg=" + this.signatureAlgorithm + ", signature=" + this.signature + ", certs=" + this.certs + "]";
    }
}
