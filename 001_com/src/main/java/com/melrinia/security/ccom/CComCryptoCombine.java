/*
 * Picks, once per class load, a Крипто-КОМ provider and a numeric version from the version string
 * that CryptoCom reports. It then hands out cipher, MAC, digest, key-generator and signature
 * engines according to that version. The static initializer fills the shared static fields
 * provider and intVersion, which the constructor, every factory method and
 * CComCryptoProvider.getInstance read. Each gated factory compares intVersion with the version
 * constants and throws CryptoException naming the GostAlgorithm when the running version is
 * outside its range.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.Cipher;
import com.melrinia.security.CryptoCombine;
import com.melrinia.security.Digest;
import com.melrinia.security.KeyGen;
import com.melrinia.security.Mac;
import com.melrinia.security.provider.GostAlgorithm;
import com.melrinia.security.RndGen;
import com.melrinia.security.Sign;
import com.melrinia.security.provider.CryptoException;

/**
 * Реализация {@link com.melrinia.security.CryptoCombine} для Крипто-КОМ.
 */
public class CComCryptoCombine extends CryptoCombine {
    /**
     * Версия 3.2.
     */
    public static final int V3_2 = 320;
    /**
     * Версия 3.3
     */
    public static final int V3_3 = 330;
    /**
     * Версия 3.3
     * Поддержка ГОСТ Р 34.11-2012 и ГОСТ Р 34.10-2012
     */
    public static final int V3_3_4 = 334;
    /**
     * Версия 3.4
     * исп. 40/41
     */
    public static final int V3_4 = 340;
    /**
     * Версия 3.4.1
     */
    public static final int V3_4_1 = 341;
    /**
     * Неизвестная версия Крипто-КОМ
     */
    public static final int UNKNOWN_VERSION = -1;

    /**
     * Read exactly once, during class initialization, and used only to choose the switch branch
     * below.
     */
    private static final String version;
    /**
     * Package-private so CComCryptoProvider.getInstance can return it; it is set to null only on
     * the branch that then throws.
     */
    static CComCryptoProvider provider;
    /**
     * The numbers grow with the version, so factories can test ranges with <= and >=; for example,
     * "3.3.4" gives 334, which passes >= V3_3_4 but fails <= V3_2.
     */
    private static int intVersion;

    static {
        version = CryptoCom.getVersion();
        switch (version) {
            case "3.2":
                provider = new CComCryptoProvider.V3_2();
                intVersion = 320;
                break;
            case "3.3":
                provider = new CComCryptoProvider.V3_3();
                intVersion = 330;
                break;
            case "3.3.4":
                provider = new CComCryptoProvider.V3_3_4();
                intVersion = 334;
                break;
            case "3.4":
                provider = new CComCryptoProvider.V3_4();
                intVersion = 340;
                break;
            case "3.4.1":
                provider = new CComCryptoProvider.V3_4_1();
                intVersion = 341;
                break;
            default:
                provider = null;
                intVersion = -1;
                // An exception thrown from a static initializer makes class initialization fail
                // with ExceptionInInitializerError, and later uses of the class get
                // NoClassDefFoundError, so no instance ever exists for an unrecognized string.
                throw new RuntimeException("Unknown Crypto-COM version: " + version);
        }
    }

    /**
     * Constructs a new <code>CryptoCombine</code> for machine-specific Крипто-КОМ implementation.
     */
    public CComCryptoCombine() {
        // Class initialization finished without throwing, so the shared provider passed here is
        // non-null.
        super(provider);
    }

    public int getIntVersion() {
        return intVersion;
    }

    /**
     * @param cipherParams параметры блочного шифрования
     */
    @Override
    public Cipher getCipherECB(GOST28147CipherParams cipherParams) throws CryptoException {
        // The 28147 cipher modes, MAC, 1994 key generation and 1994 signature all share this gate:
        // 320 passes, while 330, 334, 340 and 341 throw.
        if (intVersion <= V3_2)
            return new GostEcbCipher(cipherParams);
        throw new CryptoException(GostAlgorithm.CipherECB);
    }

    /**
     * @param cipherParams параметры блочного шифрования
     */
    @Override
    public Cipher getCipherOFB(GOST28147CipherParams cipherParams) throws CryptoException {
        if (intVersion <= V3_2)
            return new GostGammaCipher(cipherParams);
        throw new CryptoException(GostAlgorithm.CipherOFB);
    }

    /**
     * @param cipherParams параметры блочного шифрования
     */
    @Override
    public Cipher getCipherCFB(GOST28147CipherParams cipherParams) throws CryptoException {
        if (intVersion <= V3_2)
            return new GostCfbCipher(cipherParams);
        throw new CryptoException(GostAlgorithm.CipherCFB);
    }

    /**
     * @param mac_params параметры алгоритма вычисления имитовставки
     */
    @Override
    public Mac getMacEngine(GOST28147CipherParams mac_params) throws CryptoException {
        if (intVersion <= V3_2)
            return new CComGost28147Mac(mac_params);
        throw new CryptoException(GostAlgorithm.Mac);
    }

    /**
     * @param digest_params параметры алгоритма хэширования
     */
    @Override
    public Digest getDigestEngine(GOST28147CipherParams digest_params) {
        // This is never gated; the flag is true for every version above 3.2, so 330 gives true and
        // 320 gives false.
        return new GostHashDigest(digest_params, intVersion > V3_2);
    }

    @Override
    public Digest getDigestEngine2012(int outLen) throws CryptoException {
        // 2012 digests exist for 334, 340 and 341; outLen goes to the engine without being checked
        // here.
        if (intVersion >= V3_3_4)
            return new GostHash2012Digest(outLen);
        throw new CryptoException(GostAlgorithm.Digest2012);
    }

    @Override
    protected KeyGen getKeyGenerator(GOST3410Params params) throws CryptoException {
        if (intVersion <= V3_2)
            return new CComGost3410KeyGen(params);
        throw new CryptoException(GostAlgorithm.KeyGen1994);
    }

    @Override
    protected KeyGen getKeyGenerator(GOST3410ECParams params) throws CryptoException {
        // The accepted range is 320 through 340, so 341 throws, which matches V3_4_1.isSupported
        // leaving out KeyGen2001.
        if (intVersion <= V3_4)
            return new GostEcKeyGen(params);
        throw new CryptoException(GostAlgorithm.KeyGen2001);
    }

    @Override
    protected KeyGen getKeyGenerator(GOST3410ECParams2012 params) throws CryptoException {
        if (intVersion >= V3_3_4)
            return new GostEc2012KeyGen(params);
        throw new CryptoException(GostAlgorithm.KeyGen2012);
    }

    @Override
    protected Sign getSignEngine() throws CryptoException {
        if (intVersion <= V3_2)
            return new CComGost3410Sign();
        throw new CryptoException(GostAlgorithm.Sign1994);
    }

    @Override
    protected Sign getECSignEngine() {
        // There is no version check, so every recognized version gets this engine.
        return new CComEcGostSign();
    }

    @Override
    protected Sign getECSignEngine2012() throws CryptoException {
        if (intVersion >= V3_3_4)
            return new CComEcGost2012Sign();
        throw new CryptoException(GostAlgorithm.Sign2012);
    }

    @Override
    public RndGen getRndGenerator() {
        // The random generator is not gated either.
        return new CComRandomGen();
    }
}
