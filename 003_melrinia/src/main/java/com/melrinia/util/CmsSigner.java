package com.melrinia.util;

import com.melrinia.security.pkix.cms.AttributeSet2;
import com.melrinia.security.pkix.cms.CertificateDigestInfo;
import com.melrinia.security.pkix.cms.CmsAttributes;
import com.melrinia.security.pkix.cms.ESSCertIDv2Sequence;
import com.melrinia.security.pkix.cms.IssuerAndSerialNumber;
import com.melrinia.security.pkix.cms.SignerIdentifier;
import com.melrinia.security.pkix.cms.SignerInfo;
import com.melrinia.security.pkix.cms.SigningCertificateV2;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;

/**
 * Класс используется для формирования SignerInfo по одной цифровой подписи.
 */

public class CmsSigner {

    /** Режим использования подписанных атрибутов (true - использовать автоматически, false - использовать указанные явно) */
    private boolean signedAttrsEnabled = true;

    /** Подписанные атрибуты */
    private AttributeSet2 signedAttributes;

    /** Неподписанные атрибуты */
    private AttributeSet2 unsignedAttributes;

    /** OID типа подписываемых данных */
    private PolicyOid contentType;

    /** Данные */
    private byte[] content;

    /** Контекст формирования */
    private final SignatureAdapter signatureAdapter;

    private final DigestAdapter digestAdapter;
    private final DigestAdapter signedDigestAdapter;

    /** Сертификат, соответствующий подписи */
    private final Certificate certificate;

    /** Идентификатор подписчика по сертификату {@code certificate} */
    private final SignerIdentifier signerId;



    /**
     * Инициализация контекста {@link CmsSigner}, используемого для формирования подписанной информации.
     * Один и тот же контекст хэширования используется и для данных, и для сертификата подписчика.
     *
     * @param digestAdapter контекст алгоритма хэширования
     * @param signatureAdapter контекст формирования подписи
     * @throws PKIXException в случае некорректной иницализации контекста подписи
     */
    public CmsSigner(DigestAdapter digestAdapter, SignatureAdapter signatureAdapter) throws PKIXException {
        // Один и тот же DigestAdapter передаётся и для данных, и для хэша сертификата.
        this(digestAdapter, digestAdapter, signatureAdapter);
    }

    /**
     * Инициализация контекста {@link CmsSigner}, используемого для формирования подписанной информации.
     *
     * @param digestAdapter  контекст алгоритма хэширования данных
     * @param digestAdapter2 контекст алгоритма хэширования сертификата подписчика
     * @param signatureAdapter  контекст формирования подписи
     * @throws PKIXException в случае некорректной иницализации контекста подписи
     */
    public CmsSigner(DigestAdapter digestAdapter, DigestAdapter digestAdapter2, SignatureAdapter signatureAdapter)
            throws PKIXException {
        // Преобразование контекста формирования подписи к внутреннему представлению
        PKIXUtils.verifyNotNull(digestAdapter, digestAdapter2, signatureAdapter);
        // signerId строится по сертификату без проверки на null, хотя ниже certificate на null
        // проверяется.
        this.signerId = SignerIdentifier.ofIssuerAndSerialNumber(new IssuerAndSerialNumber(signatureAdapter
                .getCertificate()));
        this.certificate = signatureAdapter.getCertificate();
        if (certificate != null) {
            // Использование ключа проверяется только при наличии сертификата.
            SignerInfo.verifyKeyUsage(certificate);
        }

        this.digestAdapter = digestAdapter;
        this.signedDigestAdapter = digestAdapter2;
        this.signatureAdapter = signatureAdapter;
    }

    /**
     * Установить режим формирования подписанных атрибутов (true - использовать автоматически, false - использовать указанные явно).
     * <p/>
     * По умолчанию подписанные атрибуты формируются автоматически на основе данных и сертификата подписи,
     * атрибуты, указанные явно, добавляются к ним.
     * <p/>
     * Если режим отключен, то используются только атрибуты, указанные через
     * {@link #setSignedAttributes(AttributeSet2)} или {@link #addSignedAttribute(Attribute)}.
     *
     * @param signedAttrsEnabled true - использовать автоматически, false - использовать указанные явно.
     */
    public void setSignedAttrsEnabled(boolean signedAttrsEnabled) {
        this.signedAttrsEnabled = signedAttrsEnabled;
    }

    /**
     * Установить список подписанных атрибутов.
     *
     * @param attriibutes список подписанных атрибутов
     */
    public void setSignedAttributes(AttributeSet2 attriibutes) {
        this.signedAttributes = attriibutes;
    }

    /**
     * Добавить подписанный атрибут.
     *
     * @param attr добавляемый атрибут
     * @see #setSignedAttributes(AttributeSet2)
     */
    public void addSignedAttribute(Attribute attr) {
        if (signedAttributes == null) {
            this.signedAttributes = new AttributeSet2(attr);
        } else {
            signedAttributes.addAttribute(attr);
        }
    }

    /**
     * Установить неподписанные атрибуты.
     * <p/>
     * См. подробнее: {@link #setSignedAttributes(AttributeSet2) }
     *
     * @param unsignedAttributes неподписанные атрибуты
     */
    public void setUnsignedAttributes(AttributeSet2 unsignedAttributes) {
        this.unsignedAttributes = unsignedAttributes;
    }

    /**
     * Добавить неподписанный атрибут.
     *
     * @param attr добавляемый атрибут
     * @see #setUnsignedAttributes(AttributeSet2)
     */
    public void addUnsignedAttribute(Attribute attr) {
        if (unsignedAttributes == null) {
            this.unsignedAttributes = new AttributeSet2(attr);
        } else {
            unsignedAttributes.addAttribute(attr);
        }
    }

    /**
     * Установить данные для подписи. При автоматическом формировании подписанных атрибутов
     * по этим данным рассчитывается хэш.
     *
     * @param contentType OID типа подписываемых данных
     * @param data данные для подписи
     * @see #CmsSigner(DigestAdapter, SignatureAdapter)
     */
    public void setContent(PolicyOid contentType, byte[] data) {
        PKIXUtils.verifyNotNull(contentType, data);
        this.contentType = contentType;
        // Данные копируются, поэтому последующие изменения массива вызывающим кодом не влияют на
        // подпись.
        this.content = PKIXUtils.copy(data);
    }

    /**
     * Формирует набор подписанных атрибутов.
     *
     * @return Возвращает копию подписанных атрибутов
     * @throws PKIXException в случае не найденных данных
     */
    private AttributeSet2 buildSignedAttrs() throws PKIXException {
        AttributeSet2 result;
        // В автоматическом режиме обязательны данные, заданные через setContent. Порядок такой:
        // contentType, messageDigest, атрибут сертификата, затем явно заданные атрибуты.
        if (signedAttrsEnabled) {
            if (content == null) {
                throw new PKIXException("Data for SignerInfo() is not set.");
            }

            // Хэш данных считается через digestAdapter, а хэш сертификата через
            // signedDigestAdapter; эти алгоритмы могут различаться.
            byte[] digest = digestAdapter.digest(content);
            CertificateDigestInfo certDigestInfo = new CertificateDigestInfo(signedDigestAdapter, certificate);

            ESSCertIDv2Sequence certIds = new ESSCertIDv2Sequence();
            certIds.addElement(certDigestInfo);
            SigningCertificateV2 signingCert = new SigningCertificateV2(certIds);

            Attribute contentAttr = CmsAttributes.contentType(contentType);
            result = new AttributeSet2(contentAttr);
            result.addAttribute(CmsAttributes.signerSubjectKeyIdentifier(new OctetStringValue(digest)));
            result.addAttribute(CmsAttributes.messageDigest(signingCert));
            result.addAll(this.signedAttributes);
        } else {
            // В ручном режиме используются только явно заданные атрибуты; если они не заданы,
            // выбрасывается исключение.
            if (signedAttributes == null) {
                throw new PKIXException("Does not set signedAttrs");
            } else {
                result = signedAttributes;
            }
        }

        // Make a deep copy of the attr set
        return AttributeSet2.fromBytes(result.encode());
    }

    /**
     * Returns the doc bytes to be signed
     *
     * @return raw doc to be signed
     */
    public byte[] encodeSignedAttributes() throws PKIXException {
        // Набор атрибутов строится заново при каждом вызове, поэтому байты совпадают с
        // подписываемыми в generateSignerInfo, пока состояние не изменилось.
        return buildSignedAttrs().encode();
    }

    /**
     * Формирует цифровую подпись.
     * <p/>
     *
     * @return Возвращает SignerInfo
     * @throws PKIXException  если не установлены данные (см. setContent())
     *                        или произошли ошибки в методах SignatureAdapter
     */
    public SignerInfo generateSignerInfo() throws PKIXException {
        // Конструктор требует ненулевой signatureAdapter, поэтому это условие на практике не
        // выполняется.
        if (signatureAdapter == null) {
            throw new PKIXException("Sign context does not inited");
        }

        // Формируем часть подписываемых данных
        AttributeSet2 signedAttrs = buildSignedAttrs();


        // Подписываем закодированные подписанные атрибуты
        byte[] doc = signedAttrs.encode();
        // Подписывается кодировка подписанных атрибутов, а не сами данные.
        byte[] signature = signatureAdapter.sign(doc);
        OctetStringValue signatureValue = CryptoConverter.signBytes2OctetString(
                signatureAdapter.getSignatureAlgorithm(), signature
        );
        // Make a deep copy of the attr set
        AttributeSet2 unsignedAttrs = unsignedAttributes == null ? null :
                AttributeSet2.fromBytes(unsignedAttributes.encode());


        // Формируем возвращаемый объект
        AsnInteger version = new AsnInteger(1L);
        // Версия SignerInfo равна 1, что соответствует идентификатору через IssuerAndSerialNumber.
        return new SignerInfo(version, signerId, signatureAdapter.getDigestAlgorithm(),
                signedAttrs, signatureAdapter.getSignatureAlgorithm(), signatureValue, unsignedAttrs);
    }

}
