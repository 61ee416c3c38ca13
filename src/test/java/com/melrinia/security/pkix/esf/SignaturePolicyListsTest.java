package com.melrinia.security.pkix.esf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.OctetStringValue;

import org.junit.jupiter.api.Test;

/**
 * The esf lists of references read back from their own encoding through their static decode.
 */
class SignaturePolicyListsTest {

    @Test
    void encodedListsDecodeBackAsLists() throws Exception {
        AlgorithmIdentifier hash = new AlgorithmIdentifier(OidUA.PKI_GOST3411);
        byte[] digest = {1, 2, 3, 4};

        SignaturePolicyBindingList bindings = new SignaturePolicyBindingList();
        bindings.add(new SignaturePolicyBinding(new ESSCertIDv2(hash, new OctetStringValue(digest))));
        SignaturePolicyBindingList readBindings = SignaturePolicyBindingList.decode(bindings.encode());
        assertEquals(1, readBindings.size());
        assertArrayEquals(digest, readBindings.get(0).getCertId().getHashValue().getBytes());

        SignaturePolicyQualifiers refs = new SignaturePolicyQualifiers();
        refs.add(new SigningCertRefs(new HashAlgAndValue(hash, new OctetStringValue(digest))));
        SignaturePolicyQualifiers readRefs = SignaturePolicyQualifiers.decode(refs.encode());
        assertEquals(1, readRefs.size());
        assertArrayEquals(digest, readRefs.getQualifier(0).getSigningCert().getDigest().getBytes());
    }
}
