package com.melrinia.security.pkix.esf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;

import org.junit.jupiter.api.Test;

/**
 * The esf lists of references, the policy hash and the policy read back from their own encoding
 * through their static decode.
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

    @Test
    void encodedPolicyHashDecodesBack() throws Exception {
        Asn1Value digest = new Asn1Value(new OctetStringValue(new byte[] {9, 8, 7}).encode());
        SignaturePolicyHash hash = new SignaturePolicyHash(new PolicyOid("1.2.804.2.1.1.1.2.1"), digest);

        SignaturePolicyHash read = SignaturePolicyHash.decode(hash.encode());
        assertEquals(new PolicyOid("1.2.804.2.1.1.1.2.1"), read.getSigPolicyOid());
        assertEquals(digest, read.getDigest());

        // The same hash as the third field of a policy.
        SignaturePolicy policy = new SignaturePolicy();
        policy.setSignaturePolicyQualifiers(new SignaturePolicyQualifiers());
        policy.setSigPolicyHashInfo(new EssCertIdList());
        policy.setSigPolicyHash(hash);
        assertEquals(digest, SignaturePolicy.decode(policy.encode()).getSigPolicyHash().getDigest());
    }
}
