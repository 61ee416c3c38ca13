package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.PrimitiveParser;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.InputStream;

/**
 * Класс для разбора набора идентификаторов алгоритмов хэширования.
 * <p>Не рекомендуется для непосредственного использования. Предназначен для
 * разбора свойства {@code digestAlgorithms} конструкции {@link SignedData}.
 * <code><pre>
 * SignedData ::= SEQUENCE {
 *  version INTEGER,
 *  digestAlgorithms DigestAlgorithmIdentifiers,
 *  contentInfo EncapsulatedContentInfo,
 *  certificates [0] ExtendedCertificatesAndCertificates OPTIONAL,
 *  crls [1] CertificateRevocationLists OPTIONAL,
 *  signerInfos SignerInfos
 * }
 * 
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier
 * </pre></code>
 * 
 * @see AlgorithmIdentifiers
 */
final class DigestAlgorithmsParser
		extends PrimitiveParser
{
	/**
	 * Конструктор.
	 */
	public DigestAlgorithmsParser()
	{
		// Each element of the SET is decoded with the AlgorithmIdentifier template.
		super(AlgorithmIdentifier.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream encoded)
		throws DecodingException, IOException
	{
		// The result of the structure decoder is assumed to be a TaggedValueSet; the cast fails
		// otherwise.
		TaggedValueSet decoded = (TaggedValueSet) structure.decode(tag, encoded);
		
		AlgorithmIdentifiers primitive = new AlgorithmIdentifiers();
		// The decoded set is stored as is inside the wrapper rather than copied element by
		// element.
		primitive.elements = decoded;
		
		return primitive;
	}
}
