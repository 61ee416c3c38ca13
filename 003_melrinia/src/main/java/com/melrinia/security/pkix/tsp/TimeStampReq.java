package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DerBoolean;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**<p>
 * Contains an ASN.1 type:
 * TimeStampReq ::= SEQUENCE  {
 *   version                      INTEGER  { v1(1) },
 *   messageImprint               MessageImprint,
 *   reqPolicy                    TSAPolicyId                OPTIONAL,
 *   nonce                        INTEGER                    OPTIONAL,
 *   certReq                      BOOLEAN                    DEFAULT FALSE,
 *   extensions                   [0] IMPLICIT Extensions    OPTIONAL }
 * </p>
 * <p>
 *  Represents as the structure of ASN.1 schema with additional
 *  functionality for referencing and creating of elements.
 * </p>
 */
public class TimeStampReq extends PrimitiveBase {
    /**
     * Fixed at v1 and always encoded.
     */
    private final AsnInteger version = new AsnInteger(1L);
    private MessageImprint messImpr;
    private PolicyOid reqPolicy;
    private AsnInteger nonce;
    /**
     * A primitive boolean, so certReq defaults to false and can never be absent.
     */
    private boolean certReq;
    private Extensions exts;

    public TimeStampReq(MessageImprint messImpr){
        super(TimeStampReq.class);
        this.debug("messImpr = " + messImpr);

        // Only messImpr is mandatory. The constructor and setMessImpr both reject null.
        PKIXUtils.verifyNotNull(messImpr);

        this.messImpr = messImpr;
    }

    /**
     * Returns message imprint of encoded document.
     *
     * @return imprint of encoded document
     */
    public MessageImprint getMessImpr() {
        return this.messImpr;
    }

    /**
     * Sets message imprint of document to the TSP request.
     *
     * @param messImpr message imprint being set
     */
    public void setMessImpr(MessageImprint messImpr) {
        this.debug("messImpr = " + messImpr);
        PKIXUtils.verifyNotNull(messImpr);
        this.messImpr = messImpr;
    }

    /**
     * Returns OID of acceptable policy from TSAPolicyId structure.
     *
     * @return OID of acceptable policy from TSAPolicyId structure
     */
    public PolicyOid getReqPolicy() {
        return this.reqPolicy;
    }

    /**
     * Sets OID of acceptable policy from TSAPolicyId structure.
     *
     * @param reqPolicy OID of acceptable policy
     */
    public void setReqPolicy(PolicyOid reqPolicy) {
        this.debug("OID = " + reqPolicy);
        this.reqPolicy = reqPolicy;
    }

    /**
     * Sets OID of acceptable policy from TSAPolicyId structure.
     *
     * @param tsaPolicyId enum that contains acceptable algorithm
     */
    public void setReqPolicy(TSAPolicyId tsaPolicyId) {
        // The argument must not be null, because getOid() is dereferenced before anything is
        // assigned.
        this.debug("OID = " + tsaPolicyId.getOid());
        this.reqPolicy = tsaPolicyId.getOid();
    }

    /**
     * Returns request nonce.
     *
     * @return request nonce
     */
    public AsnInteger getNonce() {
        return this.nonce;
    }

    /**
     * Sets request nonce.
     *
     * @param nonce a serial number that acts as the nonce present in the request and response.
     */
    public void setNonce(AsnInteger nonce) {
        this.debug("NONCE = " + nonce);
        this.nonce = nonce;
    }

    /**
     * Generates nonce to the attached time stamp request.
     */
    public void generateNonce(){
        // The nonce concatenates the decimal digits of the two clock readings rather than adding
        // them. For example, 1700000000000 and 123456789 give 1700000000000123456789, which is
        // larger than a long can hold, so it is built from a string.
        String currentTime = String.valueOf(System.currentTimeMillis());
        String currentNanoTime = String.valueOf(System.nanoTime());

        // Two calls made within the same millisecond still differ in their nanoTime digits, so
        // their nonces differ.
        this.nonce = new AsnInteger(currentTime + currentNanoTime);
        this.debug("NONCE = " + this.nonce);
    }

    /**
     * Checks if TSA must add its certificate to the response.
     *
     * @return <code>true</code> if certificate required, <code>false</code> otherwise
     */
    public boolean isCertReq() {
        return this.certReq;
    }

    /**
     * Specifies a requirement to include a certificate for verifying a signed response.
     *
     * @param certReq enables or disables certificate requirement
     */
    public void setCertReq(boolean certReq) {
        this.debug("certReq = " + certReq);
        this.certReq = certReq;
    }

    /**
     * Provides extensions to encompass future modifications and non-standard implementations.
     * <code>Extensions::= SEQUENCE SIZE (1..MAX) OF Extension</code>.
     *
     * @return Extensions are being used by TSP request
     */
    public Extensions getExts() {
        return this.exts;
    }

    /**
     * Sets optional extensions of the request to TSP server.
     *
     * @param extensions are being used by TSP request
     */
    public void setExts(Extensions extensions) {
        this.debug("EXTENSIONS = " + extensions);
        this.exts = extensions;
    }

    public AsnInteger getVersion() {
        return this.version;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence elements = new ASN1Sequence();
        // Must follow the schema order: version, messageImprint, reqPolicy, nonce, certReq, then
        // extensions.
        elements.add(this.version);

        elements.add(this.messImpr);
        elements.addOptional(this.reqPolicy);
        elements.addOptional(this.nonce);
        // certReq is written even when it is false, although false is its DEFAULT value.
        elements.add(new DerBoolean(this.certReq));

        // extensions is IMPLICIT [0], so the tag replaces the Extensions sequence tag.
        elements.addOptionalTagged(Asn1Tag.valueOf(0L), this.exts);

        elements.encode(tag, out);
    }

    @Override
    public String toString() {
        return "TimeStampReq [version=" + this.version + ", messImpr=" + this.messImpr + ", reqPolicy=" + this.reqPolicy +
                ", nonce=" + this.nonce + ", certReq=" + this.certReq + ", exts=" + this.exts + "]";
    }

    /**
     * Writes the encoded TSA request to the given file.
     *
     * @param fullPath path to TSA request
     * @throws java.io.IOException if some problem occurred
     */
    public void writeToFile(String fullPath) throws IOException {
        this.debug("PATH = " + fullPath);
        PKIXUtils.writeFile(encode(), new File(fullPath));
    }

    /**
     * Parses file that contains TSA-request.
     *
     * @param file TSA-request file
     * @return instance of parsed TSA-request
     * @throws java.io.IOException if some problem occurred
     */
    public static TimeStampReq decode(File file) throws IOException {
        try {
            // PKIXException is converted to IOException so that the file overload reports a single
            // exception type.
            return decode(PKIXUtils.readFile(file));
        } catch (PKIXException e) {
            throw new IOException("Error reading TSP request", e);
        }
    }

    public static TimeStampReq decode(byte[] encoded) throws PKIXException {
        try {
            return (TimeStampReq) BerUtil.decode(DECODER, encoded);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
     * Static non-stateful decoder of this class.
     */
    public static final com.melrinia.util.Decoder2 DECODER = new TimeStampReqParser();
}
