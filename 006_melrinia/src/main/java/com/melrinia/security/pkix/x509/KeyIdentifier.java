/*
 * Holds a key identifier as an octet string. The value is either given directly or computed by
 * digesting the raw public key bits of a SubjectPublicKeyInfo with a supplied DigestAdapter. It
 * encodes exactly as that octet string, and its TAG and TEMPLATE are the octet string's own.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ASN1TaggedValue;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.log.PKIXLogger;
import com.melrinia.security.pkix.log.PKIXLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public class KeyIdentifier extends ASN1TaggedValue {

    private final OctetStringValue keyIdentifier;

    public KeyIdentifier(final SubjectPublicKeyInfo pubKeyInfo, final DigestAdapter adapter) {

        LOG.debug("pubKeyInfo = " + pubKeyInfo + ", adapter = " + adapter);

        // getPublicKeyBytes returns only the subjectPublicKey bit string bytes, so the algorithm
        // identifier never enters the digest.
        final byte[] pubKeyBytes = pubKeyInfo.getPublicKeyBytes();
        this.keyIdentifier = new OctetStringValue(adapter.digest(pubKeyBytes));
    }

    public KeyIdentifier(final OctetStringValue identifier) {

        LOG.debug("identifier = " + identifier);

        this.keyIdentifier = identifier;
    }


    public OctetStringValue getKeyIdentifier() {
        return keyIdentifier;
    }

    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        // The caller's tag is passed straight through, so an implicitly tagged KeyIdentifier is
        // just an octet string under that tag.
        keyIdentifier.encode(tag, os);
    }

    @Override
    public Asn1Tag getTag() {
        return TAG;
    }

    @Override
    public String toString() {
        return "KeyIdentifier [identifier=" + keyIdentifier + "]";
    }

    public static final Asn1Tag TAG                = OctetStringValue.TAG;
    public static final Decoder2 TEMPLATE       = OctetStringValue.DECODER;

    private static final PKIXLogger LOG = PKIXLoggerFactory.getLogger(KeyIdentifier.class);

}
