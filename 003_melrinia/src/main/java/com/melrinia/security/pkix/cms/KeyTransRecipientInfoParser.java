/*
 * Decodes a key transport recipient record: the constructor lists four element decoders in a fixed
 * order, and decode parses the encoded sequence and builds a KeyTransRecipientInfo from its
 * elements by position.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Парсер для разбора {@linkplain KeyTransRecipientInfo транспортной информации
 * получателя}.
 * 
 */
final class KeyTransRecipientInfoParser
		extends BaseDecoder
{
	/**
	 * Конструктор.
	 */
	public KeyTransRecipientInfoParser()
	{
		// The order of these additions sets the positions 0 to 3 that decode reads, so reordering
		// them breaks its casts.
		schema.add(AsnInteger.DECODER);
		schema.add(RecipientIdentifier.DECODER);
		schema.add(AlgorithmIdentifier.TEMPLATE);
		schema.add(OctetStringValue.DECODER);
	}

	@Override
	public final TaggedEncodable decode(final Asn1Tag tag, final InputStream encoded)
	{
		ASN1Sequence decoded = parseElements(tag, encoded);

		// Each index and cast must match the decoder added at that position in the constructor.
		return new KeyTransRecipientInfo(
			(AsnInteger) decoded.getValue(0),
			(RecipientIdentifier) decoded.getValue(1),
			(AlgorithmIdentifier) decoded.getValue(2),
			(OctetStringValue) decoded.getValue(3));
	}
}
