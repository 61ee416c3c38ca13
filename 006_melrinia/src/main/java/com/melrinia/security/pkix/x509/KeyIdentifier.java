package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedValue;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.log.PKIXLogger;
import com.melrinia.security.pkix.log.PKIXLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("serial")
public class KeyIdentifier extends ASN1TaggedValue {

    private final Asn1OctetString keyIdentifier;

    /**
     * The identifier is the adapter's digest of the bit string contents only, not of the whole
     * SubjectPublicKeyInfo encoding.
     */
    public KeyIdentifier(final SubjectPublicKeyInfo pubKeyInfo, final DigestAdapter adapter) {

        LOG.debug("pubKeyInfo = " + pubKeyInfo + ", adapter = " + adapter);

        final byte[] pubKeyBytes = pubKeyInfo.getPublicKeyBytes();
        this.keyIdentifier = new Asn1OctetString(adapter.digest(pubKeyBytes));
    }

    /**
     * Takes the identifier as given, without a null check.
     */
    public KeyIdentifier(final Asn1OctetString identifier) {

        LOG.debug("identifier = " + identifier);

        this.keyIdentifier = identifier;
    }


    public Asn1OctetString getKeyIdentifier() {
        return keyIdentifier;
    }

    @Override
    public void encode(final ASN1Tag tag, final OutputStream os) throws IOException {
        // Written as a bare OCTET STRING under the caller's tag, with no wrapping structure.
        keyIdentifier.encode(tag, os);
    }

    @Override
    public ASN1Tag getTag() {
        return TAG;
    }

    @Override
    public String toString() {
        return "KeyIdentifier [identifier=" + keyIdentifier + "]";
    }

    /**
     * TAG and TEMPLATE are the octet string's own. Decoding through TEMPLATE yields what that
     * template yields; wrap the result with the octet string constructor to get a KeyIdentifier.
     */
    public static final ASN1Tag TAG                = Asn1OctetString.TAG;
    public static final ASN1Decoder TEMPLATE       = Asn1OctetString.TEMPLATE;

    private static final PKIXLogger LOG = PKIXLoggerFactory.getLogger(KeyIdentifier.class);

}
