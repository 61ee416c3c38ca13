/*
 * Assembles an EnvelopedData structure from values gathered through setters, all validated
 * together in build. build first chooses how the originator is identified from the WrapAdapter,
 * then buildRecipientInfo wraps a key for every added recipient certificate under one shared
 * key-agreement entry, and finally the CipherAdapter encrypts the content. The builder keeps state
 * between calls: build stores the encrypted content for getEncryptedContent and writes a default
 * key length into keyLength when none was set.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.cms.AttributeSet2;
import com.melrinia.security.pkix.cms.CertificateRevocationSet;
import com.melrinia.security.pkix.cms.EnvelopedData;
import com.melrinia.security.pkix.cms.IssuerAndSerialNumber;
import com.melrinia.security.pkix.cms.KekRecipientInfo;
import com.melrinia.security.pkix.cms.KeyAgreeRecipientIdentifier;
import com.melrinia.security.pkix.cms.KeyAgreeRecipientInfo;
import com.melrinia.security.pkix.cms.KeyAgreeRecipientInfo2;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.cms.OriginatorIdentifierOrKey;
import com.melrinia.security.pkix.cms.OriginatorPublicKey;
import com.melrinia.security.pkix.cms.RecipientInfo;
import com.melrinia.security.pkix.cms.SignatureSet;
import com.melrinia.security.pkix.crypto.CipherAdapter;
import com.melrinia.security.pkix.crypto.WrapAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.GOST28147WrapParameters;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnvelopedDataBuilder  {

    /**
     * Supplies both the originator public key, if there is one, and the wrapped key for each
     * recipient.
     */
    private final WrapAdapter wrapAdapter;
    private CipherAdapter cipher;
    private Certificate issuerCertificate;
    private PolicyOid encryptionAlgorithmOid;
    private OctetStringValue encryptedContent;
    private byte[] contentData;
    private byte[] randomBytes;
    private CertificateRevocationSet issuerInfo;
    private AttributeSet2 encryptionOid;
    private PolicyOid contentType;
    private AsnInteger keyLength;
    /**
     * Holds Certificate objects in the order they were added; each becomes one encrypted-key
     * entry.
     */
    private final List recipients = new ArrayList();
    private boolean includeIssuer;
    /**
     * When false, build still encrypts the content but leaves it out of the result; it stays
     * available through getEncryptedContent.
     */
    private boolean includeContent = true;

    /**
     * Конструктор класса.
     *
     * @param wrapAdapter
     */
    public EnvelopedDataBuilder(WrapAdapter wrapAdapter) {
        this.wrapAdapter = wrapAdapter;
    }

    /**
     * Set key len
     *
     * @param keyLength
     */
    public void setKeyLength(int keyLength) {
        // Kept as an ASN.1 integer; build passes it as the first argument of the EnvelopedData
        // constructor.
        this.keyLength = new AsnInteger(keyLength);
    }

    /**
     * Установка сертификата.
     *
     * @param issuerCertificate
     * @throws PKIXException
     */
    public void setIssuerCertificate(Certificate issuerCertificate) throws PKIXException {
        this.issuerCertificate = issuerCertificate;
        EnvelopedData.checkKeyAgreementUsage(issuerCertificate);
    }

    /**
     * Set cipher
     *
     * @param cipher
     */
    public void setCipher(CipherAdapter cipher) {
        this.cipher = cipher;
    }

    /**
     * Set includeContent 
     *
     * @param includeContent
     */
    public void setIncludeContent(boolean includeContent) {
        this.includeContent = includeContent;
    }

    /**
     * Установить тип и содержимое данных.
     *
     * @param contentType
     * @param data
     */
    public void setContent(PolicyOid contentType, byte[] data) {
        this.contentType = contentType;
        this.contentData = PKIXUtils.copy(data);
    }

    /**
     * Установить случайные данные (UKM).
     *
     * @param rndBytes
     */
    public void setRandomBytes(byte[] rndBytes) {
        this.randomBytes = PKIXUtils.copy(rndBytes);
    }

    /**
     * Установить алгоритм шифрования.
     *
     * @param encryptionOid
     */
    public void setEncryptionOid(PolicyOid encryptionOid) {
        this.encryptionAlgorithmOid = encryptionOid;
    }

    /**
     * Включать информацию о сертификате отправителя.
     *
     * @param includeIssuer
     */
    public void setIncludeIssuer(boolean includeIssuer) {
        this.includeIssuer = includeIssuer;
    }

    /**
     * Добавить получателя.
     *
     * @param cert
     * @throws PKIXException
     */
    public void addRecipient(Certificate cert) throws PKIXException {
        EnvelopedData.checkKeyAgreementUsage(cert);
        // Reached only after the key-agreement usage check passes, because the check throws before
        // the add.
        recipients.add(cert);
    }

    /**
     * Возвращает зашифрованное содержимое.
     *
     * @return
     */
    public OctetStringValue getEncryptedContent() {
        return encryptedContent;
    }

    /**
     * Set attribute
     *
     * @param set
     */
    public void setAttributes(AttributeSet2 set) {
        // Passed unchanged as the last argument of the EnvelopedData constructor in build.
        this.encryptionOid = set;
    }

    /**
     * Формирует информацию о получателях.
     */
    private RecipientInfo buildRecipientInfo(OriginatorIdentifierOrKey orig)
            throws PKIXException {
    

        // Checked here too, so this method never builds a key-agreement entry with no encrypted
        // keys.
        if (this.recipients.isEmpty()) {
            throw new PKIXException("Does not add any recipient");
        }

        // Version 3 and the UKM built from randomBytes apply to every recipient, since they all
        // share this single KeyAgreeRecipientInfo.
        final AsnInteger version = new AsnInteger(3L);
        final OctetStringValue ukm = new OctetStringValue(this.randomBytes);

        final AlgorithmIdentifier algorithmIdentifier;
        // This key-wrap algorithm identifier is nested as the parameters of the key-agreement
        // algorithm identifier built next.
        algorithmIdentifier = new AlgorithmIdentifier(OidUA.GOST28147_WRAP);
        algorithmIdentifier.setParameters(GOST28147WrapParameters.ofNull());

        final AlgorithmIdentifier keyEncryptionAlgorithm;
        keyEncryptionAlgorithm = new AlgorithmIdentifier(OidUA.DH_SINGLE_PASS_COFACTOR_DH_GOST34311KDF_SCHEME);
        keyEncryptionAlgorithm.setParameters(algorithmIdentifier);

        final SignatureSet recipientEncryptedKeys = new SignatureSet();

        // For two recipients this loop adds two entries, each pairing the certificate's issuer and
        // serial number with the key the WrapAdapter wrapped for that certificate.
        for (Iterator it = this.recipients.iterator(); it.hasNext();) {
            final Certificate cert = (Certificate) it.next();

            //Получатель
            KeyAgreeRecipientIdentifier recipient;
            recipient = KeyAgreeRecipientIdentifier.ofIssuerAndSerialNumber(new IssuerAndSerialNumber(cert));

            //Зашифрованный ключ
            final byte[] encryptedKey = this.wrapAdapter.wrap(cert);
            OctetStringValue key;
            key = new OctetStringValue(encryptedKey);

            //Формируем EncryptedKey
            KeyAgreeRecipientInfo2 recipientKey;
            recipientKey = new KeyAgreeRecipientInfo2(recipient, key);
            recipientEncryptedKeys.add(recipientKey);
        }

        KeyAgreeRecipientInfo keys;
        keys = new KeyAgreeRecipientInfo(version, orig, keyEncryptionAlgorithm, recipientEncryptedKeys);
        keys.setUkm(ukm);

        final RecipientInfo info;
        info = RecipientInfo.ofKeyAgreeRecipientInfo(keys);

        return info;
    }

    /**
     * Создание данных результата.
     *
     * @return Результат.
     * @throws PKIXException
     */
    public EnvelopedData build() throws PKIXException {
        // Every required value is checked before any key wrapping or encryption, so a missing one
        // throws without changing encryptedContent.
        if (this.issuerCertificate == null) {
            throw new PKIXException("Issuer certificate does not found");
        }

        if (this.encryptionAlgorithmOid == null) {
            throw new PKIXException("Does not set encription algorithm OID");
        }

        if (this.cipher == null) {
            throw new PKIXException("Does not set CipherAdapter");
        }

        if (this.randomBytes == null) {
            throw new PKIXException("Does not set rndBytes");
        }

        if (this.contentData == null) {
            throw new PKIXException("Does not set data");
        }

        OriginatorIdentifierOrKey orig = null;

        // With no originator public key, the originator is named by the issuer certificate's
        // issuer and serial number; otherwise the public key itself is embedded with an algorithm
        // identifier built from the WrapAdapter's signature algorithm OID.
        if (this.wrapAdapter.getPublicKey() == null) {
            IssuerAndSerialNumber signer;
            signer = new IssuerAndSerialNumber(this.issuerCertificate);
            orig = OriginatorIdentifierOrKey.ofIssuerAndSerialNumber(signer);
        } else {
            final PolicyOid pubKeyAlgOid;
            pubKeyAlgOid = this.wrapAdapter.getSignatureAlgorithm().getAlgorithm();

            final AlgorithmIdentifier pubKeyAlgId;
            pubKeyAlgId = new AlgorithmIdentifier(pubKeyAlgOid);

            // Only the DSTU 4145 with GOST 34.311 OID gets explicit ASN.1 NULL parameters; other
            // OIDs get no parameters set here.
            if (pubKeyAlgOid.equals(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                pubKeyAlgId.setParameters(new ASN1Null());
            }

            OriginatorPublicKey opk = null;
            opk = new OriginatorPublicKey(pubKeyAlgId, this.wrapAdapter.getPublicKey());
            orig = OriginatorIdentifierOrKey.ofOriginatorPublicKey(opk);
        }

        if (this.recipients.isEmpty()) {
            throw new PKIXException("Does not add any recipient");
        }

        // Without an earlier setKeyLength call, 2 is used and also kept in the field for later
        // builds.
        if (this.keyLength == null) {
            this.keyLength = new AsnInteger(2L);
        }

        //Set recipeients
        final RecipientInfo recipientInfo = this.buildRecipientInfo(orig);
        // The single RecipientInfo goes into a set that becomes the recipients argument of
        // EnvelopedData.
        final TaggedValueSet recipients = new TaggedValueSet();
        recipients.addValue(recipientInfo);

        //Data encryption
        final AlgorithmIdentifier encryptionAlgorithmOid;
        // The algorithm identifier recorded with the content is the one the CipherAdapter reports.
        encryptionAlgorithmOid = this.cipher.getCipherAlgorithm();

        final KekRecipientInfo encryptedData;
        encryptedData = new KekRecipientInfo(this.contentType, encryptionAlgorithmOid);

        //Encrypted content
        this.encryptedContent = new OctetStringValue(
            this.cipher.encrypt(this.contentData));

        // Encryption has already run above, so this flag only decides what goes into the
        // structure.
        if (this.includeContent) {
            encryptedData.setEncryptedKey(this.encryptedContent);
        }

        //Set certs info
        if (this.includeIssuer) {
            // The certificate set is built only when includeIssuer is true; otherwise issuerInfo
            // is passed as it stands.
            final TaggedValueSet certs = new TaggedValueSet();
            certs.addValue(this.issuerCertificate);

            this.issuerInfo = new CertificateRevocationSet();
            this.issuerInfo.setCertificates(certs);
        }

        // Key length, issuer info, recipients, the encrypted-content holder and the attribute set,
        // in that order, form the result.
        return new EnvelopedData(this.keyLength,
            this.issuerInfo, recipients, encryptedData, this.encryptionOid);
    }
}
