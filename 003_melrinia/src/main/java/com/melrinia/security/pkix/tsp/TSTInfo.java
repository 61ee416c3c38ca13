/*
 * Models a time-stamp token info: a fixed version 1, four required fields set by the constructor,
 * and optional accuracy, nonce, TSA name and extensions set later. Required fields are checked for
 * null both in the constructor and in their setters, while the optional setters take any value.
 * encode writes everything in schema order, tagging the TSA name and the extensions with context
 * tags 0 and 1, and toTimeStampReq wraps this object as the content of a ContentInfo2.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.DateValue;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.cms.ContentInfo2;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 type:
 * TSTInfo ::= SEQUENCE  {
 *   version                     INTEGER  { v1(1) },
 *   policy                      TSAPolicyId,
 *   messageImprint              MessageImprint,
 *   serialNumber                INTEGER,
 *   genTime                     GeneralizedTime,
 *   accuracy                    Accuracy                 OPTIONAL,
 *   ordering                    BOOLEAN             DEFAULT FALSE,
 *   nonce                       INTEGER                  OPTIONAL,
 *   tsa                         [0] GeneralName          OPTIONAL,
 *   extensions                  [1] IMPLICIT Extensions  OPTIONAL }
 */
public class TSTInfo extends PrimitiveBase {
    /**
     * Final and fixed at 1, the only version value the schema allows; no setter exists.
     */
    private final AsnInteger version = new AsnInteger(1L);
    private PolicyOid policy;
    private MessageImprint messageImprint;
    private AsnInteger serialNumber;
    private DateValue genTime;
    /**
     * Optional fields from here on stay null until their setters are called.
     */
    private Accuracy accuracy;
    //ordering - is not implemented
    private AsnInteger nonce;
    private GeneralName tsa;
    private Extensions exts;

    public TSTInfo(PolicyOid policy, MessageImprint messImprint, AsnInteger serialNumber, DateValue genTime) {
        super(TSTInfo.class);
        debug("policy = " + policy + ", messageImprint = " + messImprint + ", serialNumber = "
                + serialNumber + ", genTime = " + genTime);

        // Rejects a null policy, imprint, serial number or time; the setters for these four repeat
        // the check, so these fields cannot later be cleared.
        PKIXUtils.verifyNotNull(policy, messImprint, serialNumber, genTime);

        this.policy = policy;
        this.messageImprint = messImprint;
        this.serialNumber = serialNumber;
        this.genTime = genTime;
    }

    public PolicyOid getPolicy() {
        return this.policy;
    }

    public void setPolicy(PolicyOid policy) {
        debug("policy = " + policy);
        PKIXUtils.verifyNotNull(policy);
        this.policy = policy;
    }

    public MessageImprint getMessageImprint() {
        return this.messageImprint;
    }

    public void setMessageImprint(MessageImprint messageImprint) {
        debug("messageImprint = " + messageImprint);
        PKIXUtils.verifyNotNull(messageImprint);
        this.messageImprint = messageImprint;
    }

    public AsnInteger getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(AsnInteger serialNumber) {
        debug("serialNumber = " + serialNumber);
        PKIXUtils.verifyNotNull(serialNumber);
        this.serialNumber = serialNumber;
    }

    public DateValue getGenTime() {
        return this.genTime;
    }

    public void setGenTime(DateValue genTime) {
        debug("genTime = " + genTime);
        PKIXUtils.verifyNotNull(genTime);
        this.genTime = genTime;
    }

    public Accuracy getAccuracy() {
        return this.accuracy;
    }

    /**
     * No null check: accuracy is optional, and encode passes it through addOptional.
     */
    public void setAccuracy(Accuracy accuracy) {
        debug("accuracy = " + accuracy);
        this.accuracy = accuracy;
    }

    public AsnInteger getNonce() {
        return this.nonce;
    }

    public void setNonce(AsnInteger nonce) {
        debug("nonce = " + nonce);
        this.nonce = nonce;
    }

    public GeneralName getTsa() {
        return this.tsa;
    }

    public void setTsa(GeneralName tsa) {
        debug("tsa = " + tsa);
        this.tsa = tsa;
    }

    public Extensions getExts() {
        return this.exts;
    }

    public void setExts(Extensions exts) {
        debug("exts = " + exts);
        this.exts = exts;
    }

    public AsnInteger getVersion() {
        return this.version;
    }

    public ContentInfo2 toTimeStampReq() {
        // The ContentInfo2 takes the constant POLICY_OID as its type and this object as its
        // content.
        ContentInfo2 contentInfo = new ContentInfo2(POLICY_OID);
        contentInfo.setContent(this);

        return contentInfo;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence elements = new ASN1Sequence();
        // The four required fields follow version in schema order: policy, imprint, serial number,
        // then generation time.
        elements.add(this.version);

        elements.add(this.policy);
        elements.add(this.messageImprint);
        elements.add(this.serialNumber);
        elements.add(this.genTime);

        // Accuracy comes first, then nonce; the ordering BOOLEAN between them is never written,
        // which a reader takes as its DEFAULT FALSE.
        elements.addOptional(this.accuracy);
        //ordering - is not implemented
        elements.addOptional(this.nonce);

        // tsa is wrapped under explicit context tag 0, and the extensions go through
        // addOptionalTagged with tag 1, matching [0] GeneralName and [1] IMPLICIT Extensions.
        elements.addOptionalExplicit(Asn1Tag.valueOf(0L), this.tsa);
        elements.addOptionalTagged(Asn1Tag.valueOf(1L), this.exts);

        elements.encode(tag, out);
    }

    /**
     * Shared decoder used to read this type.
     */
    public static final Decoder2 DECODER = new TimeStampResponseTemplate();

    public static final PolicyOid POLICY_OID = new PolicyOid("1.2.840.113549.1.9.16.1.4");
}
