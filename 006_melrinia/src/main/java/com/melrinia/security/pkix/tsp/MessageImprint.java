/*
 * Holds a hash algorithm identifier and a digest value and writes them as a two-element sequence,
 * algorithm first. Instances come either from the decoder in TEMPLATE, which passes both decoded
 * parts to the checking constructor, or from a raw message hashed through a DigestAdapter. The
 * setters log the new value and pass it to PKIXUtils.verifyNotNull before replacing a part.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.log.LogEntry;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class MessageImprint extends TaggedPrimitive {

    private AlgorithmIdentifier hashAlgorithm;
    private OctetStringValue hashedMessage;

    public MessageImprint(AlgorithmIdentifier hashAlgorithm, OctetStringValue hashedMessage) {
        super(MessageImprint.class);
        debug(LogEntry.combine(
            new LogEntry(LogKey.HASH_ALG, hashAlgorithm.getAlgorithm()),
            new LogEntry(LogKey.HASH, PKIXUtils.arrayToString(hashedMessage.getOctets()))));
        PKIXUtils.verifyNotNull(hashAlgorithm, hashedMessage);
        this.hashAlgorithm = hashAlgorithm;
        this.hashedMessage = hashedMessage;
    }

    /**
     * Computes the imprint here: the same adapter supplies both the algorithm identifier and the
     * digest of message, so the two parts always belong together.
     */
    public MessageImprint(byte[] message, DigestAdapter adapter) {
        super(MessageImprint.class);
        this.hashAlgorithm = adapter.getDigestAlgorithm();
        this.hashedMessage = new OctetStringValue(adapter.digest(message));
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        debug("HASH_ALG = " + hashAlgorithm.getAlgorithm());
        PKIXUtils.verifyNotNull(hashAlgorithm);
        this.hashAlgorithm = hashAlgorithm;
    }

    public OctetStringValue getHashedMessage() {
        return hashedMessage;
    }

    public void setHashedMessage(OctetStringValue hashedMessage) {
        debug("HASH = " + PKIXUtils.arrayToString(hashedMessage.getOctets()));
        PKIXUtils.verifyNotNull(hashedMessage);
        this.hashedMessage = hashedMessage;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream os) throws IOException {
        // The order of the add calls is the wire order. The decoder reads the algorithm at index 0
        // and the digest at index 1, so both places must change together.
        ASN1Sequence encoder = new ASN1Sequence();
        encoder.add(hashAlgorithm);
        encoder.add(hashedMessage);
        encoder.encode(tag, os);
    }

    @Override
    public String toString() {
        return "MessageImprint [hashAlgorithm=" + hashAlgorithm + ", hashedMessage=" + hashedMessage + "]";
    }

    /**
     * Shared decoder instance that rebuilds a MessageImprint through the two-argument constructor.
     */
    public static final Decoder2 TEMPLATE = new MessageImprintDecoder();
}
