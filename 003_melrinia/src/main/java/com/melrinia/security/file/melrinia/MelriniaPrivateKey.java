/*
 * Wraps a private key kept in a MelriniaFileStorage, holding the raw key bytes, signature domain
 * parameters, digest S-box, password and a KeyInfo record with alias, ids, date and system name.
 * Renames, password changes, ids, date and certificates change only this object until store()
 * passes everything to storage.addKey and then removes the alias held before the first rename.
 * buildSubjectPublicKeyInfo derives the public key from the private bytes, and both
 * getSubjectPublicKeyBytes and the certificate-less path of getSignEngine rely on it. clear()
 * wipes key and password, after which store() refuses to run.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageException;
import com.melrinia.security.SignEngine;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.core.DSTU4145KeyPair;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.core.PrivateKey2;
import com.melrinia.security.core.SBox;
import com.melrinia.security.file.FilePrivateKey;
import com.melrinia.security.file.FileStorageException;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Class for representing melrinia private key
 */
public class MelriniaPrivateKey extends FilePrivateKey
{
    /** Debug flag */
    public static final boolean DEBUG = false;

    /** Storage */
    private final MelriniaFileStorage storage;
    /** Private key */
    private byte[] keyBytes;
    /** KeyStorage information */
    private KeyInfo keyInfo = new KeyInfo();
    /** Signature params */
    private final SignParamsSpec signParams;
    /** Digest paramters */
    private final SBox digestParams;
    /** Container password */
    private byte[] password;
    /** Subject public key information */
    private SubjectPublicKeyInfo publicKeyInfo;
    /** Certificates */
    private Vector certificates;
    /** Original alias */
    private String originalName = null;

    /**
     * Конструктор без сертификатов
     * 
     * @param storage
     * @param keyBytes
     * @param signParams
     * @param digestParams
     */
    MelriniaPrivateKey(MelriniaFileStorage storage, byte[] keyBytes, SignParamsSpec signParams, SBox digestParams)
    {
        // Unlike the other constructor, digestParams is kept even when null, password stays null
        // and keyInfo keeps the fresh KeyInfo from its field initializer.
        trace("new without cert");
        this.storage = storage;
        this.keyBytes = keyBytes;
        this.signParams = signParams;
        this.digestParams = digestParams;
    }

    /**
     * Конструктор с сертификатами
     * 
     * @param storage
     * @param keyBytes
     * @param signParams
     * @param digestParams
     * @param password
     * @param keyInfo
     * @param certificates
     */
    MelriniaPrivateKey(MelriniaFileStorage storage,
                     byte[] keyBytes,
                     SignParamsSpec signParams, 
                     SBox digestParams,
                     byte[] password, 
                     KeyInfo keyInfo, 
                     Vector certificates)
    {
        trace("new with cert");
        trace("digestParams = " + digestParams);
        this.storage = storage;
        this.keyBytes = keyBytes;
        this.signParams = signParams;
        // A null S-box falls back to SBox.sBox1, so getParams and buildSubjectPublicKeyInfo get a
        // non-null digest parameter from this constructor.
        this.digestParams = digestParams == null ? SBox.sBox1 : digestParams;
        this.password = password;
        // The key keeps what keyInfo.copy() returns rather than the caller's argument, so setters
        // here act on that returned object.
        this.keyInfo = keyInfo.copy();
        // The vector is kept by reference and getCertificates hands back this same instance.
        this.certificates = certificates;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // Uses the current alias, which after an unsaved setName is a name that was absent from
        // the storage when the rename was accepted.
        return storage.containsKey(keyInfo.keyAlias);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changePassword(char[] oldPassword, char[] newPassword)
    {
        // Matches when both passwords are null, or when the old password's default-charset bytes
        // equal the stored ones, e.g. old "abc" against stored {0x61,0x62,0x63}; a null old
        // password against a non-null stored one fails.
        if ((oldPassword == null && password == null) || (oldPassword != null && Arrays.equals(password,
                new String(oldPassword).getBytes())))
        {
            // Only the in-memory password changes; the storage receives it at the next store().
            this.password = newPassword == null ? null : new String(newPassword).getBytes();
        }
        else
        {
            throw new FileStorageException(300);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String name)
    {
        // Check order matters: the unchanged-name exit comes before the collision check, otherwise
        // renaming to the current alias would throw 102.
        trace("setName(), newName = " + name);
        // если имя не изменилось
        if (keyInfo.keyAlias != null && keyInfo.keyAlias.equals(name))
        {
            return;
        }
        // если такое новое имя уже есть
        if (storage.containsKey(name))
        {
            // Refuses a name already present in the storage, so store() cannot overwrite another
            // key.
            throw new KeyStorageException(102);
        }
        // если это первое вызов
        if (originalName == null)
        {
            // сохраняем первичное имя
            originalName = keyInfo.keyAlias;
        }
        // originalName is set only on the first rename, so a→b→c still deletes a when store()
        // runs.
        keyInfo.keyAlias = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        trace("getName()");
        return keyInfo.keyAlias;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete()
    {
        trace("delete()");
        try
        {
            // Deletes by the current alias; a KeyStorageException from the storage is swallowed,
            // so deleting an absent key is silent.
            storage.deleteKeyByName(keyInfo.keyAlias);
        }
        catch (KeyStorageException e)
        {
            // Если ключа нет, его и не надо удалять
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSystemId()
    {
        return keyInfo.keyIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getKeypairId()
    {
        trace("getKeypairId()");
        return keyInfo.keyId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPassword()
    {
        // Constant true, independent of whether the password field is null.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyStorage getKeyStorage()
    {
        return storage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getSubjectPublicKeyBytes()
    {
        trace("getSubjectPublicKeyBytes()");
        // Rederives the public key from keyBytes on every call.
        return buildSubjectPublicKeyInfo().encode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        trace("clear()");
        if (keyBytes != null)
        {
            // Bytes are zeroed before the reference is dropped so the key material does not stay
            // in the array; store() then throws "key cleared".
            Arrays.fill(keyBytes, (byte)0);
            keyBytes = null;
        }
        if (password != null)
        {
            // The password array is zeroed the same way before being released.
            Arrays.fill(password, (byte)0);
            password = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getParams()
    {
        trace("getParams()");
        // GOST 34.10 parameters are rebuilt from P, Q and A; DSTU 4145 parameters choose the ONB
        // or PB little-endian OID by the curve basis.
        if (signParams instanceof SignParam)
        {
            trace("signParams instanceof SignParam");
            return GepardManager.getGOST3410AlgorithmIdentifier(Gost3410DomainParams.create(((SignParam)signParams).getP(), ((SignParam)signParams).getQ(), ((SignParam)signParams).getA()), digestParams).encode();
        }
        else if (signParams instanceof DSTU4145ECSignParams)
        {
            trace("signParams instanceof DSTU4145ECSignParams");
            DSTU4145ECParams params = ((DSTU4145ECSignParams)signParams).getParams();
            return GepardManager.getDSTU4145AlgorithmIdentifier(params.isONB() ? OidUA.PKI_DSTU4145_ONB_LE : OidUA.PKI_DSTU4145_PB_LE, params, digestParams).encode();
        }
        // Any other parameter type is rejected, matching buildSubjectPublicKeyInfo.
        throw new RuntimeException("unknown alg spec");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector getCertificates()
    {
        trace("getCertificates()");
        return certificates;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCertificates(Vector certificates)
    {
        trace("setCertificates()");
        this.certificates = certificates;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setKeypairId(long keypairID)
    {
        trace("setKeypairId()");
        // Changes the in-memory KeyInfo only; persisted by store().
        keyInfo.keyId = keypairID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSystemId(int systemId)
    {
        keyInfo.keyIndex = systemId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void store()
    {
        trace("store()");
        if (keyBytes == null)
        {
            // Refuses to write after clear(), since keyBytes would be null.
            throw new RuntimeException("key cleared");
        }
        // Adds under the current alias with keyInfo.date; if addKey throws, the deletion below is
        // never reached and the old entry stays.
        storage.addKey(keyBytes, keyInfo, password, keyInfo.date, signParams, digestParams, certificates);
        // After a rename, the entry under the original alias is removed so the key is not left
        // under two names.
        if (originalName != null && !originalName.equals(keyInfo.keyAlias))
        {
            storage.deleteKeyByName(originalName);
        }
        // Resetting lets a later rename record the alias just stored as its new original.
        originalName = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDate(Date date)
    {
        keyInfo.date = date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate()
    {
        return keyInfo.date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCertificatesSupported()
    {
        trace("isCertificatesSupported()");
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSystemName()
    {
        return keyInfo.systemName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSystemName(String systemName)
    {
        keyInfo.systemName = systemName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SignEngine getSignEngine()
    {
        trace("getSignEngine()");
        try
        {
            // With at least one certificate, the first element is parsed as an encoded certificate
            // and the adapter takes its key data from it.
            if (certificates != null && certificates.size() > 0)
            {
                trace("certificates != null");
                return new SignEngine(GepardManager.getSignatureAdapter(keyBytes, Certificate.getInstance((byte[])certificates.firstElement())));
            }
            trace("certificates == null");
            SubjectPublicKeyInfo subjectPublicKeyInfo = buildSubjectPublicKeyInfo();
            // Without certificates, the algorithm identifier carries only the OID taken from the
            // derived SubjectPublicKeyInfo.
            AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(subjectPublicKeyInfo.getAlgorithmIdentifier().getAlgorithm());
            return new SignEngine(GepardManager.getSignatureAdapter(keyBytes, algorithmIdentifier, subjectPublicKeyInfo));
        }
        catch (CryptoException e)
        {
            // Crypto and PKIX errors are printed and the method falls through to return null, so
            // callers must check for null.
            e.printStackTrace();
        }
        catch (PKIXException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Генерация subjectPublicKeyInfo
     * 
     * @return
     */
    private SubjectPublicKeyInfo buildSubjectPublicKeyInfo()
    {
        trace("getSubjectPublicKeyInfo()");
        if (signParams instanceof DSTU4145ECSignParams)
        {
            trace("signParams instanceof DSTU4145ECSignParams");
            DSTU4145ECParams params = ((DSTU4145ECSignParams)signParams).getParams();
            // Generate public key
            DSTU4145PrivateKey prvKey = new DSTU4145PrivateKey(params, Utils.truncatePrivateKey(keyBytes, params));
            byte[] publicKeyBytes = PKIXUtils.swap(DstuKeyPairGenerator.derivePublicKey(prvKey).getCompressed());
            publicKeyInfo = GepardManager.getDSTU4145SubjectPublicKeyInfo(params.isONB() 
                                                                                            ? OidUA.PKI_DSTU4145_ONB_LE
                                                                                            : OidUA.PKI_DSTU4145_PB_LE, params, digestParams,
                publicKeyBytes);
        }
        else if (signParams instanceof SignParam)
        {
            trace("signParams instanceof SignParam");
            // GOST 34.10
            SignParam signParam = (SignParam)signParams;
            Gost3410DomainParams dp = Gost3410DomainParams.create(signParam.getP(), signParam.getQ(), signParam.getA());
            // The GOST branch builds domain parameters from P, Q and A and truncates the key
            // against them before computing the public value.
            PrivateKey2 key = new PrivateKey2(dp, Utils.truncatePrivateKey(keyBytes, dp));
            byte[] publicKeyBytes = PKIXUtils.swap(DSTU4145KeyPair.computePublicKey(key).getValueBytes());
            publicKeyInfo = GepardManager.getGOST3410SubjectPublicKeyInfo(dp, digestParams, publicKeyBytes);
        }
        else
        {
            // Unsupported parameter types fail here rather than producing an incomplete key info.
            throw new RuntimeException("Unknown public key params");
        }

        // The result is also stored in the publicKeyInfo field, replaced on each call.
        return publicKeyInfo;
    }

    /**
     * Копирование ключа в указанное хранилище с указанной датой
     * 
     * @param storage
     * @param date
     */
    public void copyToKeyStore(MelriniaFileStorage storage, Date date)
    {
        trace("copyKeyToKeyStore()");
        // Fails first if the target storage cannot accept new keys, then with code 305 if the
        // alias is already taken there.
        if (!storage.isInsertNewKeySupported())
        {
            throw new RuntimeException("store key not allowed");
        }
        if (storage.containsKey(keyInfo.keyAlias))
        {
            throw new FileStorageException(305);
        }
        // Uses the given date instead of keyInfo.date, and leaves originalName and this key's own
        // storage untouched.
        storage.addKey(keyBytes, keyInfo, password, date, signParams, digestParams, certificates);
    }

    /**
     * Вывод отладочной информации на консоль
     * 
     * @param message
     */
    private static void trace(String message)
    {
        // DEBUG is a false compile-time constant, so tracing is off; enabling it prints to
        // standard output, including the digestParams line in the full constructor.
        if (DEBUG)
        {
            System.out.println("    MelriniaPrivateKey." + message);
        }
    }

}
