package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Класс, реализующий конструкцию SignedData.
 * <pre><code>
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
 * 
 * SignerInfos ::= SET OF SignerInfo
 * </code></pre>
 * 
 * @see SignerInfo
 * 
 */
public class SignedData
		extends PrimitiveBase
{
	/**
	 * Версия.
	 */
	private AsnInteger version;

	/**
	 * Набор идентификаторов алгоритмов хэширования.
	 */
	private AlgorithmIdentifiers digestAlgorithms;

	/**
	 * Подписываемый контейнер.
	 */
	private ContentInfo2 contentInfo;

	/**
	 * Набор X.509 и расширенных X.509 сертификатов.
	 */
	private ExtCertAndCertSet certificates;

	/**
	 * Набор CRL.
	 */
	private CertificateLists crls;

	/**
	 * Набор сведений о подписчиках.
	 */
	private SignerInfos signerInfos;

	/**
	 * Образец для разбора SignedData.
	 */
	public static final Decoder2 TEMPLATE = new SignedDataDecoder();

	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;

	/**
	 * Конструктор.
	 * 
	 * @param aVersion
	 *            версия
	 * @param someAlgorithms
	 *            набор идентификаторов алгоритмов хэширования
	 * @param aContentInfo
	 *            закодированные данные
	 * @param theSignerInfos
	 *            информация о подписчиках
	 */
	public SignedData(AsnInteger aVersion,
		AlgorithmIdentifiers someAlgorithms,
		ContentInfo2 aContentInfo,
		SignerInfos theSignerInfos)
	{
		super(SignedData.class);
		debug("version = " + aVersion
			+ ", digestAlgorithms = " + someAlgorithms
			+ ", contentInfo = " + aContentInfo
			+ ", signerInfos = " + theSignerInfos);
		/*
		 * certificates, crls необязательны и здесь не проверяются
		 */

		PKIXUtils.verifyNotNull(
			aVersion, someAlgorithms, aContentInfo, theSignerInfos);
		version = aVersion;
		digestAlgorithms = someAlgorithms;
		contentInfo = aContentInfo;
		signerInfos = theSignerInfos;
	}

	/**
	 * Получить версию.
	 * 
	 * @return версия
	 */
	public AsnInteger getVersion()
	{
		return version;
	}

	/**
	 * Установить версию.
	 * 
	 * @param value
	 *            версия
	 */
	public void setVersion(final AsnInteger value)
	{
		debug("version = " + value);
		PKIXUtils.verifyNotNull(value);
		version = value;
	}

	/**
	 * Получить набор идентификаторов алгоритмов хэширования.
	 * 
	 * @return набор идентификаторов алгоритмов хэширования
	 */
	public AlgorithmIdentifiers getDigestAlgorithms()
	{
		return digestAlgorithms;
	}

	/**
	 * Установить набор идентификаторов алгоритмов хэширования.
	 * 
	 * @param value
	 *            набор идентификаторов алгоритмов хэширования
	 */
	public void setDigestAlgorithms(final AlgorithmIdentifiers value)
	{
		debug("digestAlgorithms = " + value);
		PKIXUtils.verifyNotNull(value);
		digestAlgorithms = value;
	}

	/**
	 * Получить подписываемый контейнер.
	 * 
	 * @return подписываемый контейнер
	 */
	public ContentInfo2 getContentInfo()
	{
		return contentInfo;
	}

	/**
	 * Установить подписываемый контейнер.
	 * 
	 * @param value
	 *            подписываемый контейнер
	 */
	public void setContentInfo(final ContentInfo2 value)
	{
		debug("contentInfo = " + value);
		PKIXUtils.verifyNotNull(value);
		contentInfo = value;
	}

	/**
	 * Получить набор закодированных сертификатов и расширенных сертификатов.
	 * 
	 * @return набор сертификатов или расширенных сертификатов или
	 *         <code>null</code>, если поле не задано
	 */
	public ExtCertAndCertSet getCertificates()
	{
		return certificates;
	}

	/**
	 * Установить набор сертификатов и расширенных сертификатов.
	 * 
	 * @param value
	 *            набор сертификатов и расширенных сертификатов. Может быть
	 *            пустым или <code>null</code>
	 */
	public void setCertificates(final ExtCertAndCertSet value)
	{
		debug("certificates = " + value);
		certificates = value;

	}

	/**
	 * Получить список {@linkplain Certificate сертификатов},
	 * содержащихся в данных. Этот метод не то же самое, что
	 * {@link #getCertificates()}.
	 * 
	 * @return никогда <code>null</code>
	 */
	private List getCertificateList()
	{
		List result;
		if(certificates == null)
			result = new ArrayList(0);
		else
		{
			// The result is a new list, so changes to it do not affect the stored certificate set.
			result = new ArrayList(certificates.size());
			for(int i = 0; i < certificates.size(); i++)
				result.add(certificates.elementAt(i));
		}
		return result;
	}

	/**
	 * Проверяет наличие в данном CMS сертификатов.
	 * 
	 * @return <code>true</code>, если сертификаты в наличии. В противном случае
	 *         <code>false</code>
	 */
	public boolean hasCertificates()
	{
		// True as soon as the field is set, even when the set is empty.
		if(certificates != null) return true;
		return false;
	}

	/**
	 * Получить набор CRL'ов.
	 * 
	 * @return набор CRL'ов или <code>null</code>
	 */
	public CertificateLists getCrls()
	{
		return crls;
	}

	/**
	 * Установить набор CRL'ов.
	 * 
	 * @param value
	 *            набор CRL'ов. Может быть пустым или <code>null</code>
	 */
	public void setCrls(final CertificateLists value)
	{
		debug("crls = " + value);
		crls = value;

	}

	/**
	 * Проверяет наличие в данных списка отозванных сертификатов.
	 * 
	 * @return <code>true</code>, если в наличии, иначе <code>false</code>
	 */
	public boolean hasCrls()
	{
		// True as soon as the field is set, even when the set is empty.
		if(crls != null) return true;
		return false;
	}

	/**
	 * Получить набор сведений о подписчиках.
	 * 
	 * @return набор сведений о подписчиках
	 */
	public SignerInfos getSignerInfos()
	{
		return signerInfos;
	}

	/**
	 * Установить набор закодированных сведений о подписчиках.
	 * 
	 * @param value
	 *            набор сведений о подписчиках
	 */
	public void setSignerInfos(final SignerInfos value)
	{
		debug("signerInfos = " + value);
		PKIXUtils.verifyNotNull(value);
		signerInfos = value;
	}

	/**
	 * Возвращает алгоритм хэширования.
	 * 
	 * @param index
	 *            порядковый номер элемента в списке
	 * @return алгоритм или <code>null</code>, если данный индекс не входит в
	 *         список алгоритмов.
	 */
	public AlgorithmIdentifier getDigestAlgorithm(final int index)
	{
		AlgorithmIdentifier result = null;
		try
		{
			// Only an index out of range is turned into null. This relies on digestAlgorithms
			// being non-null, which the constructor and setter enforce.
			result = (AlgorithmIdentifier) digestAlgorithms.elementAt(index);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			/* не входит - оставим null */
		}
		return result;
	}

	/**
	 * Получить сертификаты подписчиков, содержащиеся в контейнере.
	 * 
	 * @return список сертификатов, найденных в контейнере для набора сведений о
	 *         подписчиках
	 */
	public List getSignatureResults()
	{
		// The result has one entry per SignerInfo, in the same order. An entry is null where no
		// matching certificate was found in the container.
		List result = new ArrayList(signerInfos.size());

		List certificates = getCertificateList();
		for(int i = 0; i < signerInfos.size(); i++)
		{
			SignerInfo next = (SignerInfo) signerInfos.elementAt(i);
			result.add(next.findSignerCertificate(certificates));
		}
		return result;
	}

	/**
	 * Получить сертификаты подписчиков.
	 * 
	 * @param certificates
	 *            список доступных сертификатов (например, из хранилища)
	 * @return список сертификатов, найденных в контейнере для набора сведений о
	 *         подписчиках; ненайденные ищутся в переданном списке
	 */
	public List getSignatureResults(final List certificates)
	{
		List result = getSignatureResults();

		// With no external certificates, the result from the container alone is returned
		// unchanged.
		if(certificates == null || certificates.size() == 0)
			return result;

		// Only gaps are filled. Certificates already found in the container take priority over the
		// supplied list.
		for(int i = 0; i < result.size(); i++)
			if(result.get(i) == null)
				result.set(i,
					((SignerInfo) signerInfos.elementAt(i)).
						findSignerCertificate(certificates));

		return result;
	}

	/**
	 * Возвращает сертификат.
	 * 
	 * @param index
	 *            порядковый номер элемента в списке
	 * @return сертификат или <code>null</code>, если поле отсутствует, или
	 *         данный индекс не входит в список сертификатов.
	 */
	public Certificate getCertificate(final int index)
	{
		Certificate result = null;
		if(certificates != null)
			try
			{
				result = (Certificate) certificates.elementAt(index);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				/* не входит - оставим null */
			}
		return result;
	}

	/**
	 * Возвращает список отозванных сертификатов.
	 * 
	 * @param index
	 *            порядковый номер элемента в списке
	 * @return CRL или <code>null</code>, если поле отсутствует, или данный
	 *         индекс не входит в список CRL.
	 */
	public CertificateList getCrl(final int index)
	{
		CertificateList result = null;
		if(crls != null)
			try
			{
				result = (CertificateList) crls.elementAt(index);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				/* не входит - оставим null */
			}
		return result;
	}

	/**
	 * Возвращает SignerInfo.
	 * 
	 * @param index
	 *            порядковый номер элемента в списке
	 * @return SignerInfo либо <code>null</code>
	 */
	public SignerInfo getSignerInfo(final int index)
	{
		SignerInfo result = null;
		try
		{
			result = (SignerInfo) signerInfos.elementAt(index);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			/* не входит - оставим null */
		}
		return result;
	}

	/**
	 * Проверяет подпись контейнера {@link SignedData} по переданным данным.
	 * 
	 * @param digestAdapter
	 *            адаптер вычисления хэш-функции
	 * @param signAdapter
	 *            адаптер ключа проверки подписи
	 * @param hashedData
	 *            данные для хэширования
	 * @param index
	 *            индекс SignerInfo, на соответствие которому производится
	 *            проверка подписи
	 * @return <code>true</code>, в случае корректной проверки
	 * @throws PKIXException
	 *             если подпись, данные или тип подписываемого контента
	 *             отсутствуют или некорректны
	 */
	private boolean verifySignature(final DigestAdapter digestAdapter,
		final VerifyAdapter signAdapter,
		final byte[] hashedData, final int index)
		throws PKIXException
	{
		SignerInfo signerInfo = getSignerInfo(index);
		if(signerInfo == null)
			throw new PKIXException("No signs found");
		if(hashedData == null)
			throw new PKIXException("Data not found");

		// The content-type signed attribute is required. A signer without one is rejected before
		// any digest is computed.
		Attribute contentType =
			signerInfo.getSignedAttributeByType(CmsOids.CONTENT_TYPE);
		if(contentType == null)
			throw new PKIXException("Incorrect signedAttrs.");

		Asn1Value keyOID;
		PolicyOid oid;
		try
		{
			// Only the first value of the attribute is compared with the container's content type.
			keyOID = (Asn1Value) contentType.getValues().getValue(0);
			oid = (PolicyOid) keyOID.decodeWith(
				PolicyOid.DECODER);
			if(!oid.equals(this.contentInfo.getContentType()))
				throw new PKIXException
					("Incorrect data type. Expected " +
						this.contentInfo.getContentType().toString() +
						", actual " + oid.toString());
		}
		catch(DecodingException e)
		{
			// A value that does not decode as an OID is reported with the same message as a
			// missing attribute.
			throw new PKIXException("Incorrect signedAttrs.");
		}

		return signerInfo.verifySignature(
			digestAdapter, signAdapter, hashedData);
	}

	/**
	 * Проверяет подписи контейнера {@link SignedData} по переданным данным.
	 * <p>
	 * Метод проверяет, что тип данных соответствует своему атрибуту, но не
	 * проверяет сертификаты.
	 * 
	 * @param digestAdapterList
	 *            список адаптеров вычисления хэш-функции
	 * @param signAdapterList
	 *            список адаптеров ключей проверки подписи
	 * @param hashedData
	 *            данные для хэширования
	 * @return <code>true</code>, в случае корректной проверки по всем
	 *         SignerInfo
	 * @throws PKIXException
	 *             если подписи, данные или тип подписываемого контента
	 *             отсутствуют или некорректны
	 * @see #verifyContents(List, List)
	 */
	public boolean verifySignatures(final List digestAdapterList,
		final List signAdapterList,
		final byte[] hashedData)
		throws PKIXException
	{
		// An empty signer set is an error here, not a trivially true result.
		if(signerInfos.isEmpty())
			throw new PKIXException("No signs found");
		if(hashedData == null)
			throw new PKIXException("Data not found");

		boolean valid = true;
		int index = 0;
		// Checking stops at the first signature that fails. Both adapter lists need at least as
		// many entries as there are signers, with entries matched by index.
		while(index < signerInfos.size() && valid)
		{
			valid &= verifySignature((DigestAdapter) digestAdapterList.get(index),
				(VerifyAdapter) signAdapterList.get(index),
				hashedData,
				index);
			index++;
		}
		return valid;
	}

	/**
	 * Проверяет, что сертификат не истёк к заданному времени.
	 * 
	 * @param signAdapter
	 *            адаптер ключа проверки подписи с сертификатом
	 * @param timeToCheck
	 *            проверяемое время. Если <code>null</code>, проверка
	 *            игнорируется
	 * @throws PKIXException
	 */
	private static void checkCertificateDate(final VerifyAdapter signAdapter,
		final Date timeToCheck)
		throws PKIXException
	{
		if(timeToCheck == null) return;
		if(!signAdapter.hasCertificate())
			throw new PKIXException("User certificate not found");
		// Only the expiry date is checked. A check time exactly equal to notAfter still passes,
		// and notBefore is not examined.
		if(timeToCheck.compareTo(signAdapter.getCertificate().getNotAfter())>0)
			throw new PKIXException("User certificate is out date");
	} 

	/**
	 * Проверяет сроки действия сертификатов.
	 * 
	 * @param signAdapterList
	 *            список адаптеров ключей проверки подписи
	 * @param timeToCheck
	 *            проверяемое время
	 * @throws PKIXException
	 */
	private void checkCertificates(final List signAdapterList,
		final Date timeToCheck)
		throws PKIXException
	{
		// Every adapter in the list is checked, including any beyond the number of signers. The
		// first failure throws.
		for(Iterator it = signAdapterList.iterator(); it.hasNext();)
		{
			VerifyAdapter signAdapter = (VerifyAdapter) it.next();
			checkCertificateDate(signAdapter, timeToCheck);
		}
	}

	/**
	 * Обертка вокруг {@link #verifySignatures(List, List, byte[]) verifySignatures}.
	 * @param timeToCheck
	 *            проверяемое время. Если <code>null</code>, проверка
	 *            игнорируется
	 * @throws PKIXException
	 *            сумма исключений, брошенных:
	 * <ul>
	 * <li>checkCertificates(List, Date)</li>
	 * <li>verifySignatures(List, List, byte[])</li>
	 * </ul>
	 * @see #verifySignatures(List, List, byte[])
	 * @see #verifyContents(List, List)
	 * @see #checkCertificateDate(VerifyAdapter, Date)
	 */
	public boolean verifySignatures(final List digestAdapterList,
		final List signAdapterList,
		final byte[] hashedData,
		final Date timeToCheck)
		throws PKIXException
	{
		// Certificate dates are checked first, so an expired certificate throws before any
		// signature work is done.
		checkCertificates(signAdapterList, timeToCheck);
		return verifySignatures(digestAdapterList, signAdapterList, hashedData);
	}

	/**
	 * Проверяет первую подпись контейнера {@link SignedData} по внутренним
	 * данным.
	 * <p>
	 * Метод проверяет, что тип данных соответствует своему атрибуту, но не
	 * проверяет сертификат.
	 * 
	 * @param digestAdapter
	 *            адаптер вычисления хэш-функции
	 * @param signAdapter
	 *            адаптер ключа проверки подписи
	 * @return <code>true</code>, в случае корректной проверки подписи по
	 *         внутренним данным
	 * @throws PKIXException
	 *             если внутренние данные, подпись или тип подписываемого
	 *             контента отсутствуют или некорректны
	 * @see #verifyContents(List, List)
	 */
	public boolean verifyContent(final DigestAdapter digestAdapter,
		final VerifyAdapter signAdapter)
		throws PKIXException
	{
		if(contentInfo.getContent() == null)
			throw new PKIXException("No internal data found.");

		// Only the first SignerInfo is checked, against the encapsulated content bytes.
		return verifySignature(digestAdapter, signAdapter,
			contentInfo.getContent().getBytes(), 0);
	}

	/**
	 * Проверяет все подписи по внутренним данным.
	 * 
	 * @param digestAdapterList
	 *            список адаптеров вычисления хэш-функции
	 * @param signAdapterList
	 *            список адаптеров ключей проверки подписи
	 * @return <code>true</code>, если подписи проверены, иначе
	 *         <code>false</code>.
	 * @throws PKIXException
	 *             если возникли ошибки при проверке подписи
	 */
	public boolean verifyContents(final List digestAdapterList,
		final List signAdapterList)
		throws PKIXException
	{
		if(contentInfo.getContent() == null)
			throw new PKIXException("No internal data found.");
		if(signerInfos.isEmpty())
			throw new PKIXException("No signs found");
		// The encapsulated content is serialized once and the same bytes are used for every
		// signer.
		byte[] hashedData = contentInfo.getContent().getBytes();

		boolean valid = true;
		int index = 0;
		// An empty signer set is rejected above. The loop stops at the
		// first failure, and the adapter lists are indexed in parallel with the signers.
		while(index < signerInfos.size() && valid)
		{
			valid &= verifySignature(
				(DigestAdapter) digestAdapterList.get(index),
				(VerifyAdapter) signAdapterList.get(index),
				hashedData,
				index);
			index++;
		}
		return valid;
	}

	/**
	 * Обертка вокруг {@link #verifyContent(DigestAdapter, VerifyAdapter) verifyContent}.
	 * 
	 * @param digestAdapter
	 *            адаптер вычисления хэш-функции
	 * @param signAdapter
	 *            адаптер ключа проверки подписи
	 * @param timeToCheck
	 *            проверяемое время. Если <code>null</code>, проверка
	 *            игнорируется
	 * @throws PKIXException
	 *            сумма исключений, брошенных:
	 * <ul>
	 * <li>verifyContent(DigestAdapter, VerifyAdapter)</li>
	 * <li>checkCertificateDate(VerifyAdapter, Date)</li>
	 * </ul>
	 */
	public boolean verifyContent(final DigestAdapter digestAdapter,
		final VerifyAdapter signAdapter,
		final Date timeToCheck)
		throws PKIXException
	{
		// The date is checked before the signature. A null time skips the date check.
		checkCertificateDate(signAdapter, timeToCheck);
		return verifyContent(digestAdapter, signAdapter);
	}

	/**
	 * Обертка вокруг {@link #verifyContents(List, List) verifyContents}.
	 * @param timeToCheck
	 *            проверяемое время. Если <code>null</code>, проверка
	 *            игнорируется
	 * @throws PKIXException
	 *            сумма исключений, брошенных:
	 * <ul>
	 * <li>checkCertificates(List, Date)</li>
	 * <li>verifyContents(List, List)</li>
	 * </ul>
	 * @see #verifySignatures(List, List, byte[])
	 * @see #verifyContents(List, List)
	 * @see #verifyContent(DigestAdapter, VerifyAdapter)
	 * @see #checkCertificateDate(VerifyAdapter, Date)
	 */
	public boolean verifyContents(final List digestAdapterList,
		final List signAdapterList,
		final Date timeToCheck)
		throws PKIXException
	{
		checkCertificates(signAdapterList, timeToCheck);
		return verifyContents(digestAdapterList, signAdapterList);
	}

	/**
	 * Проверить подпись на соответствие заданному сертификату по первому
	 * SignerInfo.
	 * 
	 * @param digestAdapter
	 *            адаптер вычисления хэш-функции
	 * @param cert
	 *            сертификат
	 * @return результат проверки
	 * @throws PKIXException
	 */
	public boolean verifyCertificate(final DigestAdapter digestAdapter,
		final Certificate cert)
		throws PKIXException
	{
		return verifyCertificate(digestAdapter, cert, 0);
	}

	/**
	 * Проверить подпись на соответствие заданному сертификату по
	 * {@link SignerInfo} с заданным индексом.
	 * 
	 * @param digestAdapter
	 *            адаптер вычисления хэш-функции
	 * @param cert
	 *            сертификат
	 * @param index
	 *            порядковый номер SignerInfo в списке
	 * @return результат проверки
	 * @throws PKIXException
	 */
	public boolean verifyCertificate(final DigestAdapter digestAdapter,
		final Certificate cert,
		final int index)
		throws PKIXException
	{
		SignerInfo signerInfo = getSignerInfo(index);
		// The index must be in range: getSignerInfo gives null for an index outside the list, and
		// that null is dereferenced here.
		return signerInfo.verifySigningCertificate(digestAdapter, cert);
	}

	/**
	 * Проверить подписи на соответствие заданным сертификатам.
	 * 
	 * @param digestAdapterList
	 *            адаптеры вычисления хэш-функции
	 * @param certificateList
	 *            список сертификатов
	 * @return результат проверки
	 * @throws PKIXException
	 */
	public boolean verifyCertificates(final List digestAdapterList,
		final List certificateList)
		throws PKIXException
	{
		boolean result = true;

		int i = 0;
		// Stops at the first mismatch. Both lists need at least as many entries as there are
		// signers.
		while(i < signerInfos.size() && result)
		{
			result &=
				verifyCertificate((DigestAdapter) digestAdapterList.get(i),
					(Certificate) certificateList.get(i),
					i);
			i++;
		}
		return result;
	}

	/**
	 * Получить данные из двоичной (BER-закодированной) формы.
	 * 
	 * @param source
	 *            двоичное представление
	 * @return созданный обьект
	 * @throws PKIXException
	 *             если двоичное представление некорректно
	 */
	public static SignedData fromBytes(final byte[] source)
			throws PKIXException
	{
		try
		{
			return (SignedData) BerUtil.decode(TEMPLATE, source);
		}
		catch(DecodingException e)
		{
			// Decoding errors surface only as a PKIXException with code 2, wrapping the cause.
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}

	/**
	 * Закодировать данные.
	 * 
	 * @param tag - тег
	 * @param out - выходной поток
	 * @throws IOException
	 */
	@Override
	public void encode(Asn1Tag tag, final OutputStream out)
		throws IOException 
	{
		ASN1Sequence wrapper = new ASN1Sequence();
		// Elements are added in SignedData schema order; [0] and [1] must stay between contentInfo
		// and signerInfos.
		wrapper.add(version);
		wrapper.add(digestAlgorithms);
		wrapper.add(contentInfo);
		wrapper.addTagged(
			Asn1Tag.valueOf(0L),
			certificates);
		wrapper.addTagged(
			Asn1Tag.valueOf(1L),
			crls);
		wrapper.add(signerInfos);
		wrapper.encode(tag, out);
	}
}
