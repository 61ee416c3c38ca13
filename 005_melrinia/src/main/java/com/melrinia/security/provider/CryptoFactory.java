package com.melrinia.security.provider;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.KeyStoreLoader;
import com.melrinia.security.scard.SmartCardCryptoProvider;
import com.melrinia.security.scard.TrustSign;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Фабрика для класса-ключа, который реализует функции шифрования, хэширования, выработки ключей, ЭЦП и генерации СПСЧ.
 *
 * Для использования фабрики необходимо сначала разрешить использование всех необходимых
 * реализаций класса CryptoProviderType.
 */
public class CryptoFactory {

    /**
     * Shared by all callers and guarded by its own lock, but contains-then-add in registerCrypto
     * is two separate calls, so concurrent registrations of one type can race.
     */
    private final List<CryptoProviderType> allowedCryptos = Collections.synchronizedList(new ArrayList<CryptoProviderType>());

    /**
     * All static allow/disallow methods act on this single instance's list.
     */
    static final CryptoFactory instance = new CryptoFactory();

    static final LenientCryptoFactory fallbackInstance = new LenientCryptoFactory();

    private static final FallbackCryptoFactory faultlessInstance = new FallbackCryptoFactory();

    private CryptoFactory() {}

    CryptoFactory(byte b) {
        this();
    }

    /**
     * Returns false for null or an already listed type. FILE storage types are resolved through
     * their provider first, so the id the provider reports is what gets listed.
     */
    private boolean registerCrypto(CryptoProviderType type) throws FaultyCryptoException {
        if (type == null || allowedCryptos.contains(type)) return false;

        CryptoProviderType t = type;
        if (type.storage == KeyStorageType.FILE) {
            CryptoProvider p;
            try {
                // Each FILE provider class must expose a public static no-argument getInstance;
                // any reflection failure becomes an unchecked RuntimeException, not
                // FaultyCryptoException.
                Method m = type.providerClass.getMethod("getInstance");
                p = (CryptoProvider) m.invoke(null);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException |
                    IllegalArgumentException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }

            AbstractCryptoFactory factory = p.createCryptoCombine();

            CryptoProvider cp = factory.getProvider();
            // The type is taken from the id the created factory reports, which may differ from the
            // requested type.
            t = CryptoProviderType.fromId(cp.getId());
            // fromId yields null for an id with no matching type; registration is refused rather
            // than listing null.
            if (t == null) {
                throw new RuntimeException("Unknown cryptoprovider: " + cp.getId());
            }
        }

        // Checked again because resolving through the provider may have mapped the request onto a
        // type that is already listed.
        if (allowedCryptos.contains(t)) return false;

        // Any CRYPTO_COM variant allows all four variants together. Non-short-circuit | makes
        // every add run, and the result is true if at least one was new. Because add does not
        // check duplicates, entries already present are listed twice.
        if (instance.isCryptoCom(t)) {
            return allowedCryptos.add(CryptoProviderType.CRYPTO_COM)
                    | allowedCryptos.add(CryptoProviderType.CRYPTO_COM33)
                    | allowedCryptos.add(CryptoProviderType.CRYPTO_COM34)
                    | allowedCryptos.add(CryptoProviderType.CRYPTO_COM341);
        } else {
            return allowedCryptos.add(t);
        }
    }

    private boolean isAllowed(CryptoProviderType type) {
        return allowedCryptos.contains(type);
    }

    public static CryptoFactory getInstance() {
        return instance;
    }

    public static LenientCryptoFactory getFallbackInstance() {
        return fallbackInstance;
    }

    public static FallbackCryptoFactory getFaultlessInstance() {
        return faultlessInstance;
    }

    /**
     * Разрешить использование определённой версии класса CryptoProviderType.
     * Должна вызываться по меньшей мере один раз до использования класса фабрики.
     * @return true если эта версия класса не использовалась ранее; false если эта версия уже
     * была активирована для использования.
     */
    public static boolean allowCrypto(CryptoProviderType type)
            throws FaultyCryptoException {
        return instance.registerCrypto(type);
    }

    /**
     * Отменить разрешение на использование реализации.
     * @param type CryptoProviderType
     * @return false если эта версия не была зарегистрирована как поддерживаемая ранее.
     */
    public static boolean disallowCrypto(CryptoProviderType type) {
        if (type == null) return false;
        // Removes one occurrence only; a CRYPTO_COM variant added twice stays allowed after a
        // single call, and the other family members are not removed.
        return instance.allowedCryptos.remove(type);
    }

    /**
     * Удалить все зарегистрированные актиные реализации.
     */
    public static void disallowAllCrypto() {
        // After this every findProvider call with no explicit order throws CryptoException until
        // some type is allowed again.
        instance.allowedCryptos.clear();
    }

    /**
     * Возвращает true, если разрешено (зарегистрировано) использование
     * указанной реализации класса CryptoProviderType.
     */
    public static boolean isAllowedCrypto(CryptoProviderType type) {
        return instance.isAllowed(type);
    }

    /**
     * Относится ли указанный CryptoProviderType к семейству CRYPTO_COM
     */
    public static boolean isCryptoCom(CryptoProviderType type) {
        return type == CryptoProviderType.CRYPTO_COM
                || type == CryptoProviderType.CRYPTO_COM33
                || type == CryptoProviderType.CRYPTO_COM34
                || type == CryptoProviderType.CRYPTO_COM341;
    }

    /**
     * Выяснить, разрешена ли хоть одна реализация семейства CRYPTO_COM
     */
    public static boolean isAllowedCryptoCom() {
        return instance.isAllowed(CryptoProviderType.CRYPTO_COM)
                || instance.isAllowed(CryptoProviderType.CRYPTO_COM33)
                || instance.isAllowed(CryptoProviderType.CRYPTO_COM34)
                || instance.isAllowed(CryptoProviderType.CRYPTO_COM341);
    }

    public static List<CryptoProviderType> getAllowedCrypto() {
        // A read-only view, not a copy: later allow/disallow calls show through it, and iterating
        // it while the list changes is unsynchronized.
        return Collections.unmodifiableList(instance.allowedCryptos);
    }

    /**
     * Возвращает объект алгоритма шифрования в режиме ECB для ключа по умолчанию.
     *
     * @return - GostCipher cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм шифрования в режиме ECB.
     */
    public GostCipher getCipherECB() throws CryptoException {
        return this.getCipherECB(GOST28147CipherParams.DEFAULT_1);
    }

    /**
     * Возвращает объект алгоритма шифрования в режиме ECB.
     * @param key - Ключ шифрования алгоритма
     * @return - GostCipher cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм шифрования в режиме ECB.
     */
    public GostCipher getCipherECB(GOST28147CipherParams key) throws CryptoException {
        // The key is checked only for null before the provider is looked up; findProvider itself
        // does not use it.
        if (key == null)
            throw new IllegalArgumentException("null");
        return this.findProvider(GostAlgorithm.CipherECB).getCipherECB(key);
    }

    /**
     * Возвращает объект алгоритма шифрования в режиме OFB для ключа по умолчанию.
     * @return   - GostCipher cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм шифрования в режиме OFB.
     */
    public GostCipher getCipherOFB() throws CryptoException {
        return this.getCipherOFB(GOST28147CipherParams.DEFAULT_1);
    }

    /**
     * Возвращает объект алгоритма шифрования в режиме OFB.
     * @param key - Ключ шифрования алгоритма
     * @return    - GostCipher cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм шифрования в режиме OFB.
     */
    public GostCipher getCipherOFB(GOST28147CipherParams key) throws CryptoException {
        if (key == null)
            throw new IllegalArgumentException("null");
        return this.findProvider(GostAlgorithm.CipherOFB).getCipherOFB(key);
    }

    /**
     * Built directly with the default key, without consulting the allowed providers, so it never
     * throws CryptoException.
     */
    public GostCipher getCipherOFB18() {
        return new GostCipher2(GOST28147CipherParams.DEFAULT_1);
    }

    /**
     * Возвращает объект алгоритма шифрования в режиме CFB для ключа по умолчанию.
     *
     * @return - GostCipher cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм шифрования
     * в режиме CFB.
     */
    public GostCipher getCipherCFB() throws CryptoException {
        return getCipherCFB(GOST28147CipherParams.DEFAULT_1);
    }

    /**
     * Возвращает объект алгоритма шифрования в режиме CFB.
     *
     * @param key - Ключ шифрования алгоритма.
     * @return - GostCipher cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм шифрования
     * в режиме CFB.
     */
    public GostCipher getCipherCFB(GOST28147CipherParams key) throws CryptoException {
        if (key == null)
            throw new IllegalArgumentException("null");
        return findProvider(GostAlgorithm.CipherCFB).getCipherCFB(key);
    }

    /**
     * Возвращает объект
     * алгоритма вычисления значения
     * имитовставки для ключа по умолчанию.
     *
     * @return - CryptoEngine cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм вычисления значения
     * имитовставки.
     */
    public CryptoEngine getMacEngine() throws CryptoException {
        return this.getMacEngine(GOST28147CipherParams.DEFAULT_1);
    }

    /**
     * Возвращает объект алгоритма вычисления значения
     * имитовставки.
     *
     * @param key - Ключ шифрования алгоритма (передается для
     * обеспечения зависимости от СКЗИ).
     * @return - CryptoEngine cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм вычисления значения
     * имитовставки.
     */
    public CryptoEngine getMacEngine(GOST28147CipherParams key) throws CryptoException {
        if (key == null)
            throw new IllegalArgumentException("null");
        return this.findProvider(GostAlgorithm.Mac).getMacEngine(key);
    }

    /**
     * Возвращает объект алгоритма хэширования для ключа по умолчанию.
     *
     * @return - DigestBase cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм хэширования.
     */
    public DigestBase getDigestEngine() throws CryptoException {
        return this.getDigestEngine(GOST28147CipherParams.DEFAULT_1);
    }

    /**
     * Возвращает объект алгоритма хэширования.
     *
     * @param key - Ключ шифрования алгоритма (передается для
     * обеспечения зависимости от СКЗИ).
     * @return DigestBase cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм хэширования.
     */
    public DigestBase getDigestEngine(GOST28147CipherParams key) throws CryptoException {
        if (key == null)
            throw new IllegalArgumentException("null");
        return this.findProvider(GostAlgorithm.Digest1994).getDigestEngine(key);
    }

    /**
     * Like getCipherOFB18, this bypasses provider lookup and registration.
     */
    public DigestBase getDigest18() {
        return new Digest18Engine();
    }

    /**
     * Возвращает объект алгоритма хэширования из стандарта 2012 года.
     */
    public DigestBase getDigestEngine2012(int hLen) throws CryptoException {
        return this.findProvider(GostAlgorithm.Digest2012).getDigestEngine2012(hLen);
    }

    /**
     * An explicit types list sets the search order, but each entry must still be allowed; an empty
     * list means the registration order.
     */
    public KeyPairCrypto getKeyGenerator(GostAlgParams params, CryptoProviderType... types)
            throws CryptoException {
        final GostAlgorithm alg = keyGenIdFor(params);
        KeyPairCrypto kpc = this.findProvider(alg, types).getKeyGenerator(params);
        // The provider's generator is always returned wrapped in DelegatingKeyGenerator.
        return new DelegatingKeyGenerator(kpc);
    }

    /**
     * Возвращает объект для выработки пары ключей в соответствии с данными ключевого носителя.
     */
    public KeyPairCrypto getKeyGenerator(GostAlgParams params, KeyStoreLoader keyStorage)
            throws FaultyCryptoException, ForbiddenCryptoException, CryptoException {
        final GostAlgorithm alg = keyGenIdFor(params);
        final AbstractCryptoFactory acf = findProviderFor(alg, keyStorage);
        KeyPairCrypto kpc = acf.getKeyGenerator(params);
        return new DelegatingKeyGenerator(kpc);
    }

    /**
     * The types argument is ignored: the engine is chosen only by the params class, so no allowed
     * provider is needed.
     */
    public SignatureEngine getSignEngine(GostAlgParams params, CryptoProviderType... types)
            throws CryptoException {
        if (params instanceof GostParameterSet)
            return new GostSignature(params);

        return new GostSignature2(params);
    }

    /**
     * Возвращает объект алгоритма выработки и проверки ЭП.
     *
     * @return - SignatureEngine cryptoProvider, поддерживающий данный алгоритм.
     * @throws CryptoException - В случае, если в системе не установлено
     * ни одного СКЗИ, поддерживающего алгоритм выработки и проверки ЭП.
     */
    public SignatureEngine getSignEngine(GostAlgParams params, KeyStoreLoader keyStorage)
            throws FaultyCryptoException, ForbiddenCryptoException, CryptoException {

        // signIdFor throws IllegalArgumentException for unknown params before any provider is
        // looked up.
        final GostAlgorithm signId = signIdFor(params);
        final AbstractCryptoFactory acf = findProviderFor(signId, keyStorage);
        final CryptoProvider cp = acf.getProvider();
        // Only a smart-card provider whose isTrustScreen returns true yields TrustSign; every
        // other case picks the engine by params class, as in the overload above.
        if (cp instanceof SmartCardCryptoProvider) {
            final SmartCardCryptoProvider scp = (SmartCardCryptoProvider) cp;
            final boolean itsSmartCard = scp.isTrustScreen();
            if (itsSmartCard) {
                return new TrustSign();
            } else
            {
                if (params instanceof GostParameterSet)  // if gostparamset 34.10-2012
                {
                    return new GostSignature(params);
                } else {
                    return new GostSignature2(params);
                }
            }
        } else
        {
            if (params instanceof GostParameterSet)  // if gostparamset 34.10-2012
            {
                return new GostSignature(params);
            } else {
                return new GostSignature2(params);
            }
        }

    }

    public SecureRandomBase getRndGenerator(CryptoProviderType... types)
            throws CryptoException {
        return findProvider(GostAlgorithm.RndGen, types).getRndGenerator();
    }

    public SecureRandomBase getRndGenerator(KeyStoreLoader keyStorage)
            throws FaultyCryptoException, ForbiddenCryptoException, CryptoException {

        final AbstractCryptoFactory acf = findProviderFor(GostAlgorithm.RndGen, keyStorage);
        return acf.getRndGenerator();
    }

    /**
     * Определяет алгоритм для генератора ключей, соответствующий переданным в генератор параметрам,
     * или выбрасывает исключение в случае неподдерживаемого типа параметров на входе.
     *
     * @param params параметры домена генератора ключей
     * @return идентификатор алгоритма
     */
    static GostAlgorithm keyGenIdFor(GostAlgParams params) {
        final GostAlgorithm alg;
        // Order of checks matters only if a params class implements more than one of these types;
        // the first match wins. Null falls through to the exception.
        if (params instanceof GostParameterSpec)
            alg = GostAlgorithm.KeyGen1994;
        else if (params instanceof GostCurveParams)
            alg = GostAlgorithm.KeyGen2001;
        else if (params instanceof GostParameterSet)
            alg = GostAlgorithm.KeyGen2012;
        else
            throw new IllegalArgumentException("unknown params type: " + params);
        return alg;
    }

    /**
     * Определяет алгоритм для обработчика подписи, соответствующий переданным в обработчик параметрам,
     * или выбрасывает исключение в случае неподдерживаемого типа параметров на входе.
     *
     * @param params параметры домена обработчика подписи
     * @return идентификатор алгоритма
     */
    static GostAlgorithm signIdFor(GostAlgParams params) {
        final GostAlgorithm alg;
        if (params instanceof GostParameterSpec)
            alg = GostAlgorithm.Sign1994;
        else if (params instanceof GostCurveParams)
            alg = GostAlgorithm.Sign2001;
        else if (params instanceof GostParameterSet)
            alg = GostAlgorithm.Sign2012;
        else
            throw new IllegalArgumentException("unknown params type: " + params);
        return alg;
    }

    /**
     * Returns the first allowed FILE-storage provider, in order, that supports alg. Types with
     * other storage are skipped here and are reached only through findProviderFor.
     */
    final AbstractCryptoFactory findProvider(GostAlgorithm alg, CryptoProviderType ... order) throws CryptoException {
        List<CryptoProviderType> crypto;
        if (order.length == 0) {
            // Iterating the synchronized list directly; a concurrent allow/disallow can cause
            // ConcurrentModificationException.
            crypto = allowedCryptos;
        } else
            crypto = Arrays.asList(order);

        Set<String> unsupportedCryptos = new HashSet();
        for (CryptoProviderType type : crypto) {
            if (type.storage != KeyStorageType.FILE) continue;
            if (!isAllowed(type)) continue;

            try {
                Method m = type.providerClass.getMethod("getInstance");
                // A new provider and factory are created on every lookup; nothing is cached.
                CryptoProvider p = (CryptoProvider)m.invoke(null);
                AbstractCryptoFactory factory = p.createCryptoCombine();
                p = factory.getProvider();
                // The name of the provider the factory reports is collected, so the error message
                // lists every allowed provider that was tried and declined.
                if (p.isSupported(alg)) return factory;
                else unsupportedCryptos.add(p.getName());

            } catch (Exception e) {  }
        }

        // Providers whose reflection or creation threw are swallowed above and so do not appear in
        // this message.
        throw new CryptoException(alg, String.format
                ("%1$s не поддерживается ни одним из установленных СКЗИ: %2$s.",
                        alg, unsupportedCryptos));
    }

    private AbstractCryptoFactory findProviderFor(GostAlgorithm alg, KeyStoreLoader keyStorage)
            throws FaultyCryptoException, ForbiddenCryptoException, CryptoException {
        // With no key storage the search is by algorithm alone.
        if (keyStorage == null) {
            return findProvider(alg);
        } else {
            final URL url;
            // The storage type comes from the URL protocol of the key storage; getUrl must not
            // return null.
            final KeyStorageType storageType = KeyStorageType.fromValue(
                    (url = keyStorage.getUrl()).getProtocol()
            );

            // For MSKEY the card named by the URL is used directly; no other provider is tried as
            // a fallback.
            if (storageType == KeyStorageType.MSKEY) {
                final SmartCardCryptoProvider scp = SmartCardCryptoProvider.getInstance(url);
                final CryptoProviderType cpt;
                // fromId may return null, in which case isAllowed is false and
                // ForbiddenCryptoException carries a null type.
                if (isAllowed(cpt = CryptoProviderType.fromId(scp.getId()))) {
                    if (scp.isSupported(alg)) {
                        return scp.createCryptoCombine();
                    } else {
                        throw new CryptoException(alg, String.format("%1$s не поддерживает %2$s.", scp.getName(), alg));
                    }
                } else {
                    throw new ForbiddenCryptoException(cpt);
                }
            } else {
                // Every non-MSKEY storage falls back to the general search, ignoring the storage
                // URL.
                return findProvider(alg);
            }
        }
    }

    /**
     * Command-line check: allows the named type and, for FILE storage, prints the id and name of
     * the provider that serves the random generator.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: CryptoFactory <crypto_type>");
            // Exits with status 0 even when no argument is given.
            System.exit(0);
        }

        String crypto = args[0];
        try {
            /**
             * checks crypto support
             */
            CryptoProviderType type = CryptoProviderType.fromId(crypto);
            if (type == null) throw new IllegalArgumentException(crypto + " - ERROR: unsupported crypto.");
            allowCrypto(type);
            System.out.println(crypto + " - OK");

            if (type.getStorage() == KeyStorageType.FILE) {
                // The lookup uses the whole allowed list, which here holds only the type just
                // allowed, or the four CRYPTO_COM variants.
                CryptoProvider p = CryptoFactory.getInstance().getRndGenerator().getProvider();

                System.out.println(crypto + " - " + p.getId());
                System.out.println(crypto + " - " + p.getName());
            }

        } catch (FaultyCryptoException ex) {
            Logger.getLogger(CryptoFactory.class.getName()).log(Level.SEVERE, null, ex);

            System.out.println(crypto + " - ERROR: faulty crypto");

        }  catch (CryptoException ex) {
            System.out.println(String.format("%1$s не поддерживает %2$s.", crypto, ex.getErrorCode()));

        }  catch (RuntimeException ex) {
            System.out.println(ex.getMessage());

        }
    }

    /**
     * Serves from its own list, which holds only the standard provider, and turns every checked
     * failure into a RuntimeException.
     */
    public static class LenientCryptoFactory extends CryptoFactory {

        private LenientCryptoFactory() {
            try {
                super.registerCrypto(CryptoProviderType.STANDARD);
            } catch (FaultyCryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public GostCipher getCipherECB() {
            return getCipherECB(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public GostCipher getCipherECB(GOST28147CipherParams key) {
            try {
                return super.getCipherECB(key);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public GostCipher getCipherOFB() {
            return getCipherOFB(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public GostCipher getCipherOFB(GOST28147CipherParams key) {
            try {
                return super.getCipherOFB(key);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public GostCipher getCipherCFB() {
            return getCipherCFB(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public GostCipher getCipherCFB(GOST28147CipherParams key) {
            try {
                return super.getCipherCFB(key);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public CryptoEngine getMacEngine() {
            return getMacEngine(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public CryptoEngine getMacEngine(GOST28147CipherParams key) {
            try {
                return super.getMacEngine(key);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public DigestBase getDigestEngine() {
            return getDigestEngine(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public DigestBase getDigestEngine(GOST28147CipherParams key) {
            try {
                return super.getDigestEngine(key);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public DigestBase getDigestEngine2012(int hLen) {
            try {
                return super.getDigestEngine2012(hLen);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public KeyPairCrypto getKeyGenerator(GostAlgParams params, CryptoProviderType... types) {
            try {
                return super.getKeyGenerator(params, types);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public KeyPairCrypto getKeyGenerator(GostAlgParams params, KeyStoreLoader keyStorage) {
            try {
                return super.getKeyGenerator(params, keyStorage);
            } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public SignatureEngine getSignEngine(GostAlgParams params, CryptoProviderType... types) {
            try {
                return super.getSignEngine(params, types);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public SignatureEngine getSignEngine(GostAlgParams params, KeyStoreLoader keyStorage) {
            try {
                return super.getSignEngine(params, keyStorage);
            } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public SecureRandomBase getRndGenerator(CryptoProviderType... types) {
            try {
                return super.getRndGenerator(types);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public SecureRandomBase getRndGenerator(KeyStoreLoader keyStorage) {
            try {
                return super.getRndGenerator(keyStorage);
            } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
