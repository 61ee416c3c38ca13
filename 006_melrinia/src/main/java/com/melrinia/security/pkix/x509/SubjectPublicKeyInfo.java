/*
 * Holds an algorithm identifier and a public key bit string, encoded as a two-element sequence in
 * that order. It can be built from the two parts, from a java.security.PublicKey by decoding the
 * key's encoded form, or from raw bytes through getInstance. Decoding goes through TEMPLATE or its
 * sequence decoder. getDSTU4145Params reads the algorithm parameters, and getPublicKeyBytes
 * supplies the key bits that KeyIdentifier digests.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

@SuppressWarnings("serial")
public class SubjectPublicKeyInfo extends TaggedPrimitive {

    public SubjectPublicKeyInfo(final PublicKey publicKey) throws DecodingException {
        super(SubjectPublicKeyInfo.class);

        debug("pubk = " + publicKey);
        // The encoded key is read with the template's sequence decoder rather than with TEMPLATE.
        // This yields a plain two-element sequence whose parts are copied into this instance,
        // whereas fromPublicKey decodes straight to a new SubjectPublicKeyInfo. The cast holds
        // because TEMPLATE is created as a SubjectPublicKeyInfoTemplate.
        final ASN1Sequence enc = (ASN1Sequence) BerUtil.decode(((SubjectPublicKeyInfoTemplate) TEMPLATE)
                .getSequenceDecoder(), publicKey.getEncoded());
        this.algorithmIdentifier = (AlgorithmIdentifier) enc.get(0);
        this.subjectPublicKey = (BitString) enc.get(1);
    }

    public SubjectPublicKeyInfo(final AlgorithmIdentifier algorithm, final BitString subjectPublicKey) {
        super(SubjectPublicKeyInfo.class);

        debug("algorithm = " + algorithm + ", subjectPublicKey = " + subjectPublicKey);

        PKIXUtils.verifyNotNull();
        this.algorithmIdentifier = algorithm;
        this.subjectPublicKey = subjectPublicKey;
    }

	private final AlgorithmIdentifier algorithmIdentifier;
	private final BitString subjectPublicKey;

	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	public BitString getSubjectPublicKey() {
		return subjectPublicKey;
	}

    /**
     * Returns only the bit string's bytes; the algorithm identifier is not included.
     */
    public byte[] getPublicKeyBytes() {
        return subjectPublicKey.getBytes();
    }

    /**
     * Only algorithms under the PKI_DSTU4145_WITH_GOST3411 branch are accepted; others throw
     * CryptoException. The parameters are cast to ASN1Any, and only DecodingException is wrapped.
     */
    public DSTU4145Params getDSTU4145Params() throws CryptoException {
        try {
            if (!algorithmIdentifier.getAlgorithm().checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                throw new CryptoException("Illegal algorithm OID.");
            }
            final ASN1Any p = (ASN1Any) algorithmIdentifier.getParameters();
            return (DSTU4145Params) p.decodeAs(DSTU4145Params.TEMPLATE);
        } catch (final DecodingException e) {
            throw new CryptoException("Error getting params", e);
        }
    }

    @Override
	public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
		final ASN1Sequence enc = new ASN1Sequence();
		enc.add(algorithmIdentifier);
		enc.add(subjectPublicKey);
		enc.encode(tag, os);
	}

    @Override
    public String toString() {
        return "SubjectPublicKeyInfo [algorithm=" + algorithmIdentifier + ", subjectPublicKey=" + subjectPublicKey + "]";
    }

    public static SubjectPublicKeyInfo fromPublicKey(final PublicKey publicKey) throws DecodingException {
        return (SubjectPublicKeyInfo) BerUtil.decode(TEMPLATE, publicKey.getEncoded());
    }

    public static SubjectPublicKeyInfo getInstance(final byte[] encoded) {
        try {
            // The inner catch turns a DecodingException into a PKIXException. The outer catch then
            // rethrows that, or any other throwable, through sneakyThrow, so the method needs no
            // throws clause.
            try {
                return (SubjectPublicKeyInfo) BerUtil.decode(TEMPLATE, encoded);
            } catch (final DecodingException e) {
                throw new PKIXException(2, e);
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is. The method
        // never returns; its RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

    public static final Decoder2 TEMPLATE = new SubjectPublicKeyInfoTemplate();

}
