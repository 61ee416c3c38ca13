package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.PrimitiveParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Класс для разбора {@linkplain AttributeSet2 наборов атрибутов}. Не рекомендуется для прямого использования.
 * Предназначен для разбора свойств {@code signedAttrs} и {@code unsignedAttrs} конструкции {@link SignerInfo}.
 * <code><pre>
 * SignerInfo ::= SEQUENCE {
 * 	version INTEGER {v1}, 
 * 	signerInfo IssuerAndSerialNumber,
 * 	digestAlgorithm DigestAlgorithmIdentifier, 
 * 	signedAttrs [0] IMPLICIT Attributes OPTIONAL,
 * 	signatureAlgorithm SignatureAlgorithmIdentifier, 
 * 	signature EncryptedDigest,
 * 	unsignedAttrs [1] IMPLICIT Attributes OPTIONAL
 * }
 * 
 * Attributes ::= SET OF Attribute
 * </pre></code>
 *
 */
final class AttributeParser
		extends PrimitiveParser
{
	/**
	 * Конструктор.
	 */
	public AttributeParser()
	{
		// Each element of the SET OF is decoded with the Attribute template. The same parser
		// serves both signed and unsigned attributes.
		super(Attribute.TEMPLATE);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream encoded)
			throws DecodingException, IOException
	{
		TaggedValueSet decoded = (TaggedValueSet) structure.decode(tag, encoded);

		// The decoded set is returned wrapped in AttributeSet2 instead of as a raw set.
		return new AttributeSet2(decoded);
	}
}
