package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Набор сертификатов и отозванных сертификатов.
 * <pre><code>
 * CertificateRevocationSet ::= SEQUENCE {
 * 	 	certificates [0] CertificateSet OPTIONAL,
 * 	 	revocations [1] RevocationInfoChoices OPTIONAL
 * 		}
 * </code></pre>
 */
public class CertificateRevocationSet
		extends PrimitiveBase
{
	/**
	 * Optional field; null means the [0] element is absent.
	 */
	private TaggedValueSet certificates;

	/**
	 * Optional field; null means the [1] element is absent.
	 */
	private TaggedValueSet revocations;

	public static final Decoder2 TEMPLATE = new SignedDataParser();

	/**
	 * Конструктор.
	 */
	public CertificateRevocationSet()
	{
		super(CertificateRevocationSet.class);
	}

	/**
	 * Получить сертификат и список отозванных сертификатов из двоичной
	 * (BER-закодированной) формы
	 * 
	 * @param source
	 *            двоичное представление
	 * @return созданный обьект
	 * @throws PKIXException
	 *             если двоичное представление некорректно
	 */
	public static CertificateRevocationSet fromBytes(final byte[] source)
		throws PKIXException
	{
		try
		{
			// Any DecodingException from the BER parser surfaces to callers only as a
			// PKIXException with code 2, wrapping the cause.
			return (CertificateRevocationSet) BerUtil
				.decode(TEMPLATE, source);
		}
		catch (DecodingException e)
		{
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,
				e);
		}
	}

	/**
	 * Установить значение наборов сертификатов.
	 * 
	 * @param value
	 *            новое значение набора сертификатов или <code>null</code>
	 */
	public void setCertificates(final TaggedValueSet value)
	{
		certificates = value;
	}

	/**
	 * Установить значение списка отозванных сертификатов.
	 * 
	 * @param value
	 *            новое значение списка отозванных сертификатов или
	 *            <code>null</code>
	 */
	public void setRevocations(final TaggedValueSet value)
	{
		revocations = value;
	}

	/**
	 * Получить набор сертификатов.
	 * 
	 * @return массив сертификатов или <code>null</code>
	 */
	public TaggedValueSet getCertificates()
	{
		return certificates;
	}
	
	/**
	 * Получить сертификат из списка по индексу.
	 * 
	 * @param index
	 *            индекс сертификата
	 * @return сертификат транспортного контейнера найденный по индексу или
	 *         <code>null</code> если поле отсутствует или заданный индекс
	 *         выходит за пределы набора сертификатов
	 */
	public CertificateChoices getCertificate(final int index)
	{
		CertificateChoices result = null;

		// With no certificate set, null is returned without touching the index.
		if(certificates != null)
			try
			{
				// An index outside the set is reported as null, not as an exception. The cast
				// still expects every element to be a CertificateChoices.
				result = (CertificateChoices) certificates.getValue(index);
			}
			catch(ArrayIndexOutOfBoundsException ignored)
			{
				/* если поле отсутствует или индекс находится за пределами
				 * набора сертификатов возвращается значение null */
			}

		return result;
	}

	/**
	 * Получить список отозванных сертификатов.
	 * 
	 * @return массив отозванных сертификатов или <code>null</code> если поле
	 *         отсутствует
	 */
	public TaggedValueSet getRevocations()
	{
		return revocations;
	}

	/**
	 * Получить элемент списка отозванных сертификатов по индексу.
	 * 
	 * @param index
	 *            индекс элемента
	 * @return элемент, найденный по индексу, или <code>null</code> если поле
	 *         отсутствует или заданный индекс выходит за пределы списка
	 */
	public RevocationInfoChoice getRevocation(final int index)
	{
		// Both a missing list and an index out of range give null, so callers cannot tell the two
		// cases apart.
		if (revocations == null)
			{
				return null;
			}

		try
		{
			return (RevocationInfoChoice) revocations.getValue(index);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	@Override
	public void encode(Asn1Tag tag, final OutputStream output)
		throws IOException
	{
		ASN1Sequence wrapper = new ASN1Sequence();

		// Fields are written in schema order: [0] certificates, then [1] revocations. Reordering
		// the calls changes the encoding.
		wrapper.addTagged(
			Asn1Tag.valueOf(0L),
			certificates);
		wrapper.addTagged(
			Asn1Tag.valueOf(1L),
			revocations);

		wrapper.encode(tag, output);
	}
}
