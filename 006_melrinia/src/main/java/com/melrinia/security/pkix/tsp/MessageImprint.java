package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.log.LogEntry;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Pairs a hash algorithm with the digest of the message; encoded as a sequence of those two fields
 * in that order.
 */
public class MessageImprint extends TaggedPrimitive {

    private AlgorithmIdentifier hashAlgorithm;
    private Asn1OctetString hashedMessage;

    public MessageImprint(AlgorithmIdentifier hashAlgorithm, Asn1OctetString hashedMessage) {
        super(MessageImprint.class);
        // Logging runs before the null check, so a null argument fails on getAlgorithm() or
        // getOctets() rather than in verifyNotNull.
        debug(LogEntry.combine(
            new LogEntry(LogKey.HASH_ALG, hashAlgorithm.getAlgorithm()),
            new LogEntry(LogKey.HASH, PKIXUtils.arrayToString(hashedMessage.getOctets()))));
        PKIXUtils.verifyNotNull(hashAlgorithm, hashedMessage);
        this.hashAlgorithm = hashAlgorithm;
        this.hashedMessage = hashedMessage;
    }

    /**
     * Digests the message with the adapter's algorithm, so the imprint always matches the adapter;
     * no logging or null check here.
     */
    public MessageImprint(byte[] message, DigestAdapter adapter) {
        super(MessageImprint.class);
        this.hashAlgorithm = adapter.getDigestAlgorithm();
        this.hashedMessage = new Asn1OctetString(adapter.digest(message));
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        // As in the constructor, a null argument fails while logging, before verifyNotNull runs.
        debug("HASH_ALG = " + hashAlgorithm.getAlgorithm());
        PKIXUtils.verifyNotNull(hashAlgorithm);
        this.hashAlgorithm = hashAlgorithm;
    }

    public Asn1OctetString getHashedMessage() {
        return hashedMessage;
    }

    public void setHashedMessage(Asn1OctetString hashedMessage) {
        debug("HASH = " + PKIXUtils.arrayToString(hashedMessage.getOctets()));
        PKIXUtils.verifyNotNull(hashedMessage);
        this.hashedMessage = hashedMessage;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream os) throws IOException {
        ASN1Encoder encoder = new ASN1Encoder();
        encoder.add(hashAlgorithm);
        encoder.add(hashedMessage);
        encoder.encode(tag, os);
    }

    @Override
    public String toString() {
        return "MessageImprint [hashAlgorithm=" + hashAlgorithm + ", hashedMessage=" + hashedMessage + "]";
    }

    public static final ASN1Decoder TEMPLATE = new MessageImprintDecoder();
}
