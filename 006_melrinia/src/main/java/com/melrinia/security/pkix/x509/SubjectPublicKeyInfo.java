package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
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

    /**
     * The key's encoded form must decode as a two-element sequence: the algorithm at index 0 and
     * the bit string at index 1.
     */
    public SubjectPublicKeyInfo(final PublicKey publicKey) throws ASN1Exception {
        super(SubjectPublicKeyInfo.class);

        debug("pubk = " + publicKey);
        final ASN1Encoder enc = (ASN1Encoder) ASN1Decoder2.decode(((SubjectPublicKeyInfoTemplate) TEMPLATE)
                .getSequenceDecoder(), publicKey.getEncoded());
        this.algorithmIdentifier = (AlgorithmIdentifier) enc.get(0);
        this.subjectPublicKey = (Asn1BitString) enc.get(1);
    }

    public SubjectPublicKeyInfo(final AlgorithmIdentifier algorithm, final Asn1BitString subjectPublicKey) {
        super(SubjectPublicKeyInfo.class);

        debug("algorithm = " + algorithm + ", subjectPublicKey = " + subjectPublicKey);

        PKIXUtils.verifyNotNull();
        this.algorithmIdentifier = algorithm;
        this.subjectPublicKey = subjectPublicKey;
    }

	private final AlgorithmIdentifier algorithmIdentifier;
	private final Asn1BitString subjectPublicKey;

	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}

	public Asn1BitString getSubjectPublicKey() {
		return subjectPublicKey;
	}

    /**
     * Only the bit string contents, not the whole structure.
     */
    public byte[] getPublicKeyBytes() {
        return subjectPublicKey.getBytes();
    }

    /**
     * Only algorithms under the PKI_DSTU4145_WITH_GOST3411 branch are accepted; others throw
     * CryptoException. The parameters are cast to ASN1Any, and only ASN1Exception is wrapped.
     */
    public DSTU4145Params getDSTU4145Params() throws CryptoException {
        try {
            if (!algorithmIdentifier.getAlgorithm().checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                throw new CryptoException("Illegal algorithm OID.");
            }
            final ASN1Any p = (ASN1Any) algorithmIdentifier.getParameters();
            return (DSTU4145Params) p.decodeAs(DSTU4145Params.TEMPLATE);
        } catch (final ASN1Exception e) {
            throw new CryptoException("Error getting params", e);
        }
    }

    @Override
	public void encode(final ASN1Tag tag, final OutputStream os) throws IOException {
		final ASN1Encoder enc = new ASN1Encoder();
		enc.add(algorithmIdentifier);
		enc.add(subjectPublicKey);
		enc.encode(tag, os);
	}

    @Override
    public String toString() {
        return "SubjectPublicKeyInfo [algorithm=" + algorithmIdentifier + ", subjectPublicKey=" + subjectPublicKey + "]";
    }

    /**
     * Decodes with the full template, so the result is a SubjectPublicKeyInfo, not a raw sequence.
     */
    public static SubjectPublicKeyInfo fromPublicKey(final PublicKey publicKey) throws ASN1Exception {
        return (SubjectPublicKeyInfo) ASN1Decoder2.decode(TEMPLATE, publicKey.getEncoded());
    }

    /**
     * Declares no checked exception but can still throw PKIXException. Callers cannot name it in a
     * catch clause and must catch Exception.
     */
    public static SubjectPublicKeyInfo getInstance(final byte[] encoded) {
        try {
            try {
                return (SubjectPublicKeyInfo) ASN1Decoder2.decode(TEMPLATE, encoded);
            } catch (final ASN1Exception e) {
                throw new PKIXException(2, e);
            }
        } catch (final Throwable t) {
            // Runtime exceptions and errors also pass through unchanged.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased, so the throwable propagates as it is. The return type lets callers
        // write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    public static final ASN1Decoder TEMPLATE = new SubjectPublicKeyInfoTemplate();

}
