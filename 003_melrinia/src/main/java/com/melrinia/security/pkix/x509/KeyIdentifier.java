/*
 * Represents a key identifier as an OCTET STRING. It is built either from a ready OctetStringValue
 * or by digesting the public key bytes of a SubjectPublicKeyInfo with a DigestAdapter. Encoding
 * delegates to the wrapped octet string, and getTag always reports the default octet string tag.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AbstractEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;

import java.io.IOException;
import java.io.OutputStream;

public class KeyIdentifier extends AbstractEncodable {

    private final OctetStringValue identifier;

    /**
     * Reports the plain OCTET STRING tag, so the identifier is handled as a bare octet string.
     */
    public static final Asn1Tag TAG = OctetStringValue.DEFAULT_TAG;

    /**
     * Decoding yields an OctetStringValue and not a KeyIdentifier. Callers wrap the result through
     * the OctetStringValue constructor.
     */
    public static final Decoder2 TEMPLATE = OctetStringValue.DECODER;

    private static final PkixLogger LOG = PkixLoggerFactory.getLogger(KeyIdentifier.class);

    public KeyIdentifier(SubjectPublicKeyInfo pubKeyInfo, DigestAdapter adapter) {
        LOG.debug("pubKeyInfo = " + pubKeyInfo + ", adapter = " + adapter);
        
        // The identifier is the digest of the public key bytes, so the same key and digest always
        // give the same identifier.
        byte[] pubKeyBytes = pubKeyInfo.getPublicKeyBytes();
        identifier = new OctetStringValue(adapter.digest(pubKeyBytes));
    }

    public KeyIdentifier(OctetStringValue identifier) {
        LOG.debug("identifier = " + identifier);
        
        this.identifier = identifier;
    }

    public OctetStringValue getIdentifier() {
        return identifier;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        // The caller's tag is passed through, which allows the identifier to be written under an
        // implicit context tag.
        identifier.encode(tag, out);
    }

    @Override
    public Asn1Tag getTag() {
        return TAG;
    }

    @Override
    public String toString() {
        return "KeyIdentifier [identifier=" + identifier + "]";
    }

}
