/*
 * Keeps a process-wide list of permitted crypto provider types and hands out cipher, MAC, digest,
 * key-generation, signing and random engines from the first permitted provider that supports the
 * requested mechanism. Providers are reached by reflection through a static getInstance method on
 * each type's provider class, and each provider yields a CryptoCombine that builds the engines.
 * Callers must call allowCrypto before the shared instance can serve anything, because lookups
 * skip every type not in the list. The fallback factory permits only the built-in type and turns
 * checked failures into runtime exceptions. The faultless factory tries the shared instance first
 * and falls back to that fallback factory.
 */
package com.melrinia.security;

import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.provider.GostAlgorithm;
import com.melrinia.security.ccom.CComCryptoProvider;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.icrypto.StandardCryptoProvider;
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
 * The three singletons share this class but each has its own allowedTypes list; the static allow,
 * disallow and query methods act only on the list of the main instance.
 */
public class CryptoFactory {

    /**
     * Each constant ties a string id, a display name, the provider class whose static getInstance
     * is called reflectively, and the kind of key store that decides how lookups treat it.
     */
    public static enum CryptoType {

        /**
         * All four Crypto-COM constants share one provider class, so which of them is recorded as
         * allowed depends on the id reported by the loaded provider, not on the constant passed
         * in.
         */
        CRYPTO_COM("ccom", "СКЗИ \"Крипто-КОМ 3.2\"", CComCryptoProvider.class, KeyStoreType.FILE),
        CRYPTO_COM33("ccom33", "СКЗИ \"Крипто-КОМ 3.3\"", CComCryptoProvider.class, KeyStoreType.FILE),
        CRYPTO_COM34("ccom34", "СКЗИ \"Крипто-КОМ 3.4\" исп. 40, 41", CComCryptoProvider.class, KeyStoreType.FILE),
        CRYPTO_COM341("ccom341", "СКЗИ \"Крипто-КОМ 3.4\" исп. 42, 43", CComCryptoProvider.class, KeyStoreType.FILE),
        /**
         * Smart-card types use the MSKEY key store, so they are never probed when allowed and are
         * reached only through a token URL with that protocol.
         */
        IBANK2KEY("ibank2key", "USB-токен/смарт-карта \"iBank 2 Key\" (СКЗИ \"Криптомодуль-С\")", SmartCardCryptoProvider.CryptoModuleC.class, KeyStoreType.MSKEY),
        RUTOKEN("rutoken", "СКЗИ \"РУТОКЕН ЭЦП\"", SmartCardCryptoProvider.RutokenECP.class, KeyStoreType.MSKEY),
        RUTOKEN2("rutoken_2", "СКЗИ \"Рутокен ЭЦП 2.0\"", SmartCardCryptoProvider.RutokenECP2.class, KeyStoreType.MSKEY),
        RUTOKEN2_2100("rutoken_2100", "СКЗИ \"Рутокен ЭЦП 2.0 2100\"", SmartCardCryptoProvider.RutokenECP2_2100.class, KeyStoreType.MSKEY),
        JACARTA("jacarta", "СКЗИ \"Криптотокен\" в составе изделия JaCarta ГОСТ", SmartCardCryptoProvider.JacartaGost.class, KeyStoreType.MSKEY),
        CRYPTO_TOKEN_EP("cryptokenep", "Персональное средство электронной подписи \"Криптотокен ЭП\"", SmartCardCryptoProvider.CryptoTokenEP.class, KeyStoreType.MSKEY),
        MSKEY5("mskey5", "СКЗИ \"MS_KEY K\" Исп.5.1.1", SmartCardCryptoProvider.MSKeyK.class, KeyStoreType.MSKEY),
        ANGARA("angara", "СКЗИ \"MS_KEY K\" - \"АНГАРА\" Исп.8.1.1", SmartCardCryptoProvider.Angara.class, KeyStoreType.MSKEY),
        TRUSTSCREEN("trustscreen_1", "Трастскрин версии 1.0", SmartCardCryptoProvider.TrustScreen.class, KeyStoreType.MSKEY),
        /**
         * STANDARD is the only type the fallback factory permits.
         */
        STANDARD("std", "\"iCrypto\"", StandardCryptoProvider.class, KeyStoreType.FILE);

        private final String id;
        private final String displayName;
        private final KeyStoreType keystoreType;
        private final Class<? extends CryptoProvider> providerClass;

        private CryptoType(String id, String displayName, Class<? extends CryptoProvider> providerClass, KeyStoreType keystoreType) {
            this.id = id;
            this.displayName = displayName;
            this.providerClass = providerClass;
            this.keystoreType = keystoreType;
        }

        public final String getId() {
            return id;
        }

        public final String getName() {
            return displayName;
        }

        public final KeyStoreType getKeystoreType() {
            return keystoreType;
        }

        /**
         * Matches ids ignoring case, so "CCOM" and "ccom" both give CRYPTO_COM; an unknown or null
         * id gives null, because equalsIgnoreCase(null) is false.
         */
        public static CryptoType getById(String id) {
            for (CryptoType type : values()) {
                if (type.id.equalsIgnoreCase(id)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Each key store kind is identified by a URL protocol; findCombineByToken maps a token URL
     * back to a kind through that protocol.
     */
    public static enum KeyStoreType {

        FILE("file"),
        MSKEY("mskey");

        private final String protocol;

        private KeyStoreType(String protocol) {
            this.protocol = protocol;
        }

        public final String getUrlProtocol() {
            return protocol;
        }

        /**
         * Unlike CryptoType.getById this match is case-sensitive, so "MSKEY" does not match; an
         * unknown or null protocol gives null.
         */
        public static KeyStoreType getByProtocol(String protocol) {
            for (KeyStoreType type : values()) {
                if (type.protocol.equals(protocol)) {
                    return type;
                }
            }
            return null;
        }
    }
    /**
     * Synchronized wrapper because the static allow and disallow methods may be called from
     * several threads; duplicates are kept out by the contains checks in allowType, not by the
     * list itself.
     */
    private final List<CryptoType> allowedTypes = Collections.synchronizedList(new ArrayList<CryptoType>());
    /**
     * The shared factory starts with an empty list, so every lookup through it fails until
     * allowCrypto has been called.
     */
    private static final CryptoFactory instance = new CryptoFactory();
    /**
     * Built during class initialization; its constructor probes the standard provider at once, so
     * a failure there surfaces as an error loading this class.
     */
    private static final FallbackCryptoFactory fallbackInstance = new FallbackCryptoFactory();
    private static final FaultlessCryptoFactory faultlessInstance = new FaultlessCryptoFactory();

    private CryptoFactory() {
    }

    /**
     * Returns true only when the list changed. For a FILE type the provider is loaded and asked
     * which type it really is, and that resolved type is recorded. Example: if allowing
     * CRYPTO_COM33 loads a provider whose id is "ccom", the resolved type is CRYPTO_COM, which is
     * in the Crypto-COM group, so all four Crypto-COM constants are added and true is returned.
     */
    private boolean allowType(CryptoType type) throws FaultyCryptoException {
        // Null and already-allowed types return false without loading any provider.
        if (type == null || allowedTypes.contains(type)) {
            return false;
        }

        CryptoType myType = type;

        // MSKEY types skip this block and are added as given, with no provider loaded.
        if (type.keystoreType == KeyStoreType.FILE) {
            CryptoProvider provider;
            try {
                // Reflection failures, including an exception thrown inside getInstance, are
                // rethrown unchecked, so a provider that cannot load makes allowCrypto throw
                // rather than return false.
                Method method = type.providerClass.getMethod("getInstance");
                provider = (CryptoProvider) method.invoke(null);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }

            // The combine may report a different provider than the one getInstance returned, so
            // the id is read from the combine's provider.
            CryptoCombine combine = provider.createCryptoCombine();
            provider = combine.getProvider();

            // A provider id with no matching constant is an error rather than a silent skip,
            // because nothing could be recorded for it.
            myType = CryptoType.getById(provider.getId());
            if (myType == null) {
                throw new RuntimeException("Unknown cryptoprovider: " + provider.getId());
            }
        }

        // Checked again because the resolved type can differ from the one passed in and may
        // already be present.
        if (allowedTypes.contains(myType)) {
            return false;
        }

        // Non-short-circuit | makes all four adds run even after the first succeeds; the result is
        // true if any of them was newly added.
        if (isCryptoCom(myType)) {
            return allowedTypes.add(CryptoType.CRYPTO_COM)
                    | allowedTypes.add(CryptoType.CRYPTO_COM33)
                    | allowedTypes.add(CryptoType.CRYPTO_COM34)
                    | allowedTypes.add(CryptoType.CRYPTO_COM341);
        } else {
            return allowedTypes.add(myType);
        }
    }

    private boolean isTypeAllowed(CryptoType type) {
        return this.allowedTypes.contains(type);
    }

    public static CryptoFactory getInstance() {
        return instance;
    }

    public static FallbackCryptoFactory getFallbackInstance() {
        return fallbackInstance;
    }

    public static FaultlessCryptoFactory getFaultlessInstance() {
        return faultlessInstance;
    }

    /**
     * Acts on the shared instance only; the fallback and faultless factories are unaffected.
     */
    public static boolean allowCrypto(CryptoType type) throws FaultyCryptoException {
        return instance.allowType(type);
    }

    /**
     * Removes only the given constant, so after a group allow of Crypto-COM the other three stay
     * allowed; returns false for null or a type not in the list.
     */
    public static boolean disallowCrypto(CryptoType type) {
        if (type == null) {
            return false;
        }
        return instance.allowedTypes.remove(type);
    }

    /**
     * After this, every provider lookup on the shared instance fails until a type is allowed
     * again.
     */
    public static void disallowAllCrypto() {
        instance.allowedTypes.clear();
    }

    public static boolean isAllowedCrypto(CryptoType type) {
        return instance.isTypeAllowed(type);
    }

    public static boolean isCryptoCom(CryptoType type) {
        return type == CryptoType.CRYPTO_COM
                || type == CryptoType.CRYPTO_COM33
                || type == CryptoType.CRYPTO_COM34
                || type == CryptoType.CRYPTO_COM341;
    }

    /**
     * True if any one of the four Crypto-COM types is in the shared list.
     */
    public static boolean isAllowedCryptoCom() {
        return instance.isTypeAllowed(CryptoType.CRYPTO_COM)
                || instance.isTypeAllowed(CryptoType.CRYPTO_COM33)
                || instance.isTypeAllowed(CryptoType.CRYPTO_COM34)
                || instance.isTypeAllowed(CryptoType.CRYPTO_COM341);
    }

    /**
     * A read-only view of the live list, so later allow and disallow calls show through it.
     */
    public static List<CryptoType> getAllowedCrypto() {
        return Collections.unmodifiableList(instance.allowedTypes);
    }

    /**
     * The no-argument engine getters all use GOST28147CipherParams.DEFAULT_1.
     */
    public Cipher getCipherECB() throws CryptoException {
        return getCipherECB(GOST28147CipherParams.DEFAULT_1);
    }

    /**
     * Null params are rejected before any provider is loaded; the combine chosen is the first
     * allowed FILE provider supporting ECB.
     */
    public Cipher getCipherECB(GOST28147CipherParams params) throws CryptoException {
        if (params == null) {
            throw new IllegalArgumentException("null");
        }
        CryptoCombine combine = findCombineByTypes(GostAlgorithm.CipherECB);
        return combine.getCipherECB(params);
    }

    public Cipher getCipherOFB() throws CryptoException {
        return getCipherOFB(GOST28147CipherParams.DEFAULT_1);
    }

    public Cipher getCipherOFB(GOST28147CipherParams params) throws CryptoException {
        if (params == null) {
            throw new IllegalArgumentException("null");
        }
        CryptoCombine combine = findCombineByTypes(GostAlgorithm.CipherOFB);
        return combine.getCipherOFB(params);
    }

    /**
     * Built directly, with no allowed-type check and no provider lookup, so it works even when
     * nothing has been allowed.
     */
    public Cipher getCipherOFB18() {
        return new CtrEcbCipher(GOST28147CipherParams.DEFAULT_1);
    }

    public Cipher getCipherCFB() throws CryptoException {
        return getCipherCFB(GOST28147CipherParams.DEFAULT_1);
    }

    public Cipher getCipherCFB(GOST28147CipherParams params) throws CryptoException {
        if (params == null) {
            throw new IllegalArgumentException("null");
        }
        CryptoCombine combine = findCombineByTypes(GostAlgorithm.CipherCFB);
        return combine.getCipherCFB(params);
    }

    public Mac getMacEngine() throws CryptoException {
        return getMacEngine(GOST28147CipherParams.DEFAULT_1);
    }

    public Mac getMacEngine(GOST28147CipherParams params) throws CryptoException {
        if (params == null) {
            throw new IllegalArgumentException("null");
        }
        CryptoCombine combine = findCombineByTypes(GostAlgorithm.Mac);
        return combine.getMacEngine(params);
    }

    public Digest getDigestEngine() throws CryptoException {
        return getDigestEngine(GOST28147CipherParams.DEFAULT_1);
    }

    public Digest getDigestEngine(GOST28147CipherParams params) throws CryptoException {
        if (params == null) {
            throw new IllegalArgumentException("null");
        }
        CryptoCombine combine = findCombineByTypes(GostAlgorithm.Digest1994);
        return combine.getDigestEngine(params);
    }

    /**
     * Like getCipherOFB18, this needs no allowed provider.
     */
    public Digest getDigest18() {
        return new Digest18();
    }

    /**
     * The bit length is passed to the combine unchecked; which lengths are accepted depends on the
     * provider.
     */
    public Digest getDigestEngine2012(int bits) throws CryptoException {
        CryptoCombine combine = findCombineByTypes(GostAlgorithm.Digest2012);
        return combine.getDigestEngine2012(bits);
    }

    /**
     * Preferred types only narrow and order the search; each must still be allowed, and an empty
     * list means the allowed list in its own order.
     */
    public KeyGen getKeyGenerator(AlgParamSpec params, CryptoType... preferedTypes) throws CryptoException {
        KeyGen keygen = findCombineByTypes(keyGenMechanism(params), preferedTypes).getKeyGenerator(params);
        return new DelegatingKeyGen(keygen);
    }

    /**
     * A null token or a non-MSKEY token URL falls back to a search of the allowed file-based
     * providers.
     */
    public KeyGen getKeyGenerator(AlgParamSpec params, AuthToken token) throws ForbiddenCryptoException, FaultyCryptoException, CryptoException {
        KeyGen keygen = findCombineByToken(keyGenMechanism(params), token).getKeyGenerator(params);
        return new DelegatingKeyGen(keygen);
    }

    /**
     * No provider is looked up here and preferedTypes is not read: 2012 curve params get a CMS
     * detached signer and every other params object a delegated one.
     */
    public Sign getSignEngine(AlgParamSpec params, CryptoType... preferedTypes) throws CryptoException {
        if (params instanceof GOST3410ECParamsWrapper2012) {
            return new CmsDetachedSign(params);
        } else {
            return new DelegatedSign(params);
        }
    }

    /**
     * The provider is resolved first, so a forbidden or unsupporting provider throws before any
     * signer is built; a smart-card provider with a trusted screen gets TrustSign whatever the
     * params type.
     */
    public Sign getSignEngine(AlgParamSpec params, AuthToken token) throws ForbiddenCryptoException, FaultyCryptoException, CryptoException {
        CryptoCombine combine = findCombineByToken(signMechanism(params), token);
        CryptoProvider provider = combine.getProvider();
        if (provider instanceof SmartCardCryptoProvider && ((SmartCardCryptoProvider) provider).isTrustScreen()) {
            return new TrustSign();
        } else if (params instanceof GOST3410ECParamsWrapper2012) {
            return new CmsDetachedSign(params);
        } else {
            return new DelegatedSign(params);
        }
    }

    /**
     * Uses the same search as findCombineByTypes, so an empty prefered list searches every allowed
     * file-based type.
     */
    public RndGen getRndGenerator(CryptoType... prefered) throws CryptoException {
        return findCombineByTypes(GostAlgorithm.RndGen, prefered).getRndGenerator();
    }

    public RndGen getRndGenerator(AuthToken token) throws ForbiddenCryptoException, FaultyCryptoException, CryptoException {
        return findCombineByToken(GostAlgorithm.RndGen, token).getRndGenerator();
    }

    /**
     * Chooses the key-generation mechanism by the runtime class of params; null matches none of
     * the branches and ends in IllegalArgumentException.
     */
    static GostAlgorithm keyGenMechanism(AlgParamSpec params) {
        GostAlgorithm mechanism;
        if (params instanceof GOST3410ParamsWrapper) {
            mechanism = GostAlgorithm.KeyGen1994;
        } else if (params instanceof GOST3410ECParamsWrapper) {
            mechanism = GostAlgorithm.KeyGen2001;
        } else if (params instanceof GOST3410ECParamsWrapper2012) {
            mechanism = GostAlgorithm.KeyGen2012;
        } else {
            throw new IllegalArgumentException("unknown params type: " + params);
        }
        return mechanism;
    }

    /**
     * Same dispatch as keyGenMechanism but yields signing mechanisms; it feeds findCombineByToken
     * in the token-based getSignEngine.
     */
    static GostAlgorithm signMechanism(AlgParamSpec params) {
        GostAlgorithm mechanism;
        if (params instanceof GOST3410ParamsWrapper) {
            mechanism = GostAlgorithm.Sign1994;
        } else if (params instanceof GOST3410ECParamsWrapper) {
            mechanism = GostAlgorithm.Sign2001;
        } else if (params instanceof GOST3410ECParamsWrapper2012) {
            mechanism = GostAlgorithm.Sign2012;
        } else {
            throw new IllegalArgumentException("unknown params type: " + params);
        }
        return mechanism;
    }

    /**
     * Walks the candidate types in order and returns the first combine whose provider supports the
     * mechanism. Types that are not file-based or not allowed in this factory are skipped, and a
     * provider that fails to load is skipped silently. If none qualifies, the CryptoException
     * names the mechanism and the providers found lacking it, so the set is empty when none loaded
     * at all.
     */
    final CryptoCombine findCombineByTypes(GostAlgorithm mechanism, CryptoType... preferedTypes) throws CryptoException {
        // Arrays.asList keeps the caller's order, so the first preferred type that qualifies wins.
        List<CryptoType> types = preferedTypes.length == 0 ? this.allowedTypes : Arrays.asList(preferedTypes);
        Set<String> providersWithoutMechanism = new HashSet<>();
        for (CryptoType type : types) {
            // The allowed check uses this factory's own list, so preferring a type the factory
            // never allowed has no effect.
            if (type.keystoreType != KeyStoreType.FILE || !isTypeAllowed(type)) {
                continue;
            }

            try {
                Method method = type.providerClass.getMethod("getInstance");
                CryptoProvider provider = (CryptoProvider) method.invoke(null);
                CryptoCombine combine = provider.createCryptoCombine();
                provider = combine.getProvider();
                // The name of the combine's provider is recorded, so the error lists the providers
                // that actually answered.
                if (!provider.isSupported(mechanism)) {
                    providersWithoutMechanism.add(provider.getName());
                    continue;
                }
                return combine;
            } catch (Exception e) {
                // a provider that cannot be loaded is skipped
            }
        }
        throw new CryptoException(
                mechanism,
                String.format("%1$s не поддерживается ни одним из установленных СКЗИ: %2$s.", mechanism, providersWithoutMechanism));
    }

    /**
     * Only MSKEY token URLs are served by the smart card named in the URL; a null token or any
     * other protocol, unknown ones included, goes to the allowed file-based search.
     */
    private CryptoCombine findCombineByToken(GostAlgorithm mechanism, AuthToken token) throws ForbiddenCryptoException, FaultyCryptoException, CryptoException {
        if (token == null) {
            return findCombineByTypes(mechanism);
        }

        final URL tokenUrl = token.getURL();
        // getByProtocol returns null for an unknown protocol, which then takes the else branch
        // below.
        final KeyStoreType keyStoreType = KeyStoreType.getByProtocol(tokenUrl.getProtocol());
        if (keyStoreType == KeyStoreType.MSKEY) {
            CryptoProvider provider = SmartCardCryptoProvider.getInstance(tokenUrl);
            CryptoType type = CryptoType.getById(provider.getId());
            // A provider id with no matching constant gives a null type, which is never in the
            // list, so it too ends in ForbiddenCryptoException.
            if (!isTypeAllowed(type)) {
                throw new ForbiddenCryptoException(type);
            }
            // Unlike findCombineByTypes there is no second candidate: an unsupported mechanism
            // fails at once with a message naming this provider.
            if (provider.isSupported(mechanism)) {
                return provider.createCryptoCombine();
            } else {
                throw new CryptoException(
                        mechanism,
                        String.format("%1$s не поддерживает %2$s.", provider.getName(), mechanism));
            }
        } else {
            return findCombineByTypes(mechanism);
        }
    }

    /**
     * Command-line check of one crypto type: allows it in the shared factory and, for file-based
     * types, prints the id and name of the provider that serves random generation.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: CryptoFactory <crypto_type>");
            // With no argument the usage line is printed and the process exits with status 0.
            System.exit(0);
        }
        String id = args[0];
        try {
            CryptoType type = CryptoType.getById(id);
            if (type == null) {
                throw new IllegalArgumentException(id + " - ERROR: unsupported crypto.");
            }
            // The return value is ignored, so OK is printed even when the type was already
            // allowed.
            allowCrypto(type);
            System.out.println(id + " - OK");
            // Smart-card types are not probed, since they need a token URL to reach a provider.
            if (type.getKeystoreType() == KeyStoreType.FILE) {
                // Random generation is the probe because it needs no params; the provider reported
                // may differ from the id given if the Crypto-COM group resolved to another member.
                RndGen pg = getInstance().getRndGenerator();
                CryptoProvider provider = pg.getProvider();
                System.out.println(id + " - " + provider.getId());
                System.out.println(id + " - " + provider.getName());
            }
        } catch (FaultyCryptoException e) {
            Logger.getLogger(CryptoFactory.class.getName()).log(Level.SEVERE, null, e);
            System.out.println(id + " - ERROR: faulty crypto");
        } catch (CryptoException e) {
            // The error code printed is taken from the CryptoException itself.
            System.out.println(String.format("%1$s не поддерживает %2$s.", id, e.getErrorCode()));
        } catch (RuntimeException e) {
            // Catches the unsupported-id error above as well as reflection and unknown-provider
            // failures from allowCrypto.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Each override first asks the shared instance and, on a checked failure, asks the fallback
     * factory, so a result comes back as long as the standard provider works. Runtime exceptions
     * from the shared instance, such as IllegalArgumentException for null params, are not caught
     * and pass straight to the caller. Its own allowed list stays empty, so methods it inherits
     * without overriding, which search that list, always fail.
     */
    public static class FaultlessCryptoFactory extends CryptoFactory {

        private FaultlessCryptoFactory() {
        }

        @Override
        public Cipher getCipherECB() {
            try {
                // Calls the shared instance directly rather than super, because this factory's own
                // list has nothing allowed.
                return instance.getCipherECB();
            } catch (CryptoException e) {
                return fallbackInstance.getCipherECB();
            }
        }

        @Override
        public Cipher getCipherECB(GOST28147CipherParams params) {
            try {
                return instance.getCipherECB(params);
            } catch (CryptoException e) {
                return fallbackInstance.getCipherECB(params);
            }
        }

        @Override
        public Cipher getCipherOFB() {
            try {
                return instance.getCipherOFB();
            } catch (CryptoException e) {
                return fallbackInstance.getCipherOFB();
            }
        }

        @Override
        public Cipher getCipherOFB(GOST28147CipherParams params) {
            try {
                return instance.getCipherOFB(params);
            } catch (CryptoException e) {
                return fallbackInstance.getCipherOFB(params);
            }
        }

        @Override
        public Cipher getCipherCFB() {
            try {
                return instance.getCipherCFB();
            } catch (CryptoException e) {
                return fallbackInstance.getCipherCFB();
            }
        }

        @Override
        public Cipher getCipherCFB(GOST28147CipherParams params) {
            try {
                return instance.getCipherCFB(params);
            } catch (CryptoException e) {
                return fallbackInstance.getCipherCFB(params);
            }
        }

        @Override
        public Mac getMacEngine() {
            try {
                return instance.getMacEngine();
            } catch (CryptoException e) {
                return fallbackInstance.getMacEngine();
            }
        }

        @Override
        public Mac getMacEngine(GOST28147CipherParams params) {
            try {
                return instance.getMacEngine(params);
            } catch (CryptoException e) {
                return fallbackInstance.getMacEngine(params);
            }
        }

        @Override
        public Digest getDigestEngine() {
            try {
                return instance.getDigestEngine();
            } catch (CryptoException e) {
                return fallbackInstance.getDigestEngine();
            }
        }

        @Override
        public Digest getDigestEngine(GOST28147CipherParams params) {
            try {
                return instance.getDigestEngine(params);
            } catch (CryptoException e) {
                return fallbackInstance.getDigestEngine(params);
            }
        }

        @Override
        public Digest getDigestEngine2012(int bits) {
            try {
                return instance.getDigestEngine2012(bits);
            } catch (CryptoException e) {
                return fallbackInstance.getDigestEngine2012(bits);
            }
        }

        @Override
        public KeyGen getKeyGenerator(AlgParamSpec params, CryptoType... preferedTypes) {
            try {
                return instance.getKeyGenerator(params, preferedTypes);
            } catch (CryptoException e) {
                return fallbackInstance.getKeyGenerator(params, preferedTypes);
            }
        }

        @Override
        public KeyGen getKeyGenerator(AlgParamSpec params, AuthToken token) {
            try {
                // A forbidden or faulty token provider also leads to the fallback, which ignores
                // the token and uses the standard provider.
                return instance.getKeyGenerator(params, token);
            } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
                return fallbackInstance.getKeyGenerator(params, token);
            }
        }

        @Override
        public Sign getSignEngine(AlgParamSpec params, CryptoType... preferedTypes) {
            try {
                return instance.getSignEngine(params, preferedTypes);
            } catch (CryptoException e) {
                return fallbackInstance.getSignEngine(params, preferedTypes);
            }
        }

        @Override
        public Sign getSignEngine(AlgParamSpec params, AuthToken token) {
            try {
                return instance.getSignEngine(params, token);
            } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
                return fallbackInstance.getSignEngine(params, token);
            }
        }

        @Override
        public RndGen getRndGenerator(CryptoType... prefered) {
            try {
                return instance.getRndGenerator(prefered);
            } catch (CryptoException e) {
                return fallbackInstance.getRndGenerator(prefered);
            }
        }

        @Override
        public RndGen getRndGenerator(AuthToken token) {
            try {
                return instance.getRndGenerator(token);
            } catch (CryptoException | ForbiddenCryptoException | FaultyCryptoException e) {
                return fallbackInstance.getRndGenerator(token);
            }
        }
    }

    /**
     * Allows only what the standard provider resolves to, in its own list, and rethrows every
     * checked CryptoException as a RuntimeException, so callers need no checked handling.
     */
    public static class FallbackCryptoFactory extends CryptoFactory {

        private FallbackCryptoFactory() {
            try {
                // STANDARD is file-based, so allowType loads the provider here and records the
                // type its id resolves to.
                super.allowType(CryptoType.STANDARD);
            } catch (FaultyCryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Overriding the no-argument forms lets the signature drop the checked exception; they
         * route through the one-argument override below.
         */
        @Override
        public Cipher getCipherECB() {
            return getCipherECB(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public Cipher getCipherECB(GOST28147CipherParams params) {
            try {
                return super.getCipherECB(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Cipher getCipherOFB() {
            return getCipherOFB(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public Cipher getCipherOFB(GOST28147CipherParams params) {
            try {
                return super.getCipherOFB(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Cipher getCipherCFB() {
            return getCipherCFB(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public Cipher getCipherCFB(GOST28147CipherParams params) {
            try {
                return super.getCipherCFB(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Mac getMacEngine() {
            return getMacEngine(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public Mac getMacEngine(GOST28147CipherParams params) {
            try {
                return super.getMacEngine(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Digest getDigestEngine() {
            return getDigestEngine(GOST28147CipherParams.DEFAULT_1);
        }

        @Override
        public Digest getDigestEngine(GOST28147CipherParams params) {
            try {
                return super.getDigestEngine(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Digest getDigestEngine2012(int bits) {
            try {
                return super.getDigestEngine2012(bits);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * preferedTypes is not passed on, so the search always covers this factory's own allowed
         * list.
         */
        @Override
        public KeyGen getKeyGenerator(AlgParamSpec params, CryptoType... preferedTypes) {
            try {
                return super.getKeyGenerator(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The token is not passed on; the key generator comes from this factory's allowed
         * file-based provider whatever the token names.
         */
        @Override
        public KeyGen getKeyGenerator(AlgParamSpec params, AuthToken token) {
            try {
                return super.getKeyGenerator(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Sign getSignEngine(AlgParamSpec params, CryptoType... preferedTypes) {
            try {
                return super.getSignEngine(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * As in the base signer overload without a token, no provider is consulted, so only the
         * params type decides the signer returned.
         */
        @Override
        public Sign getSignEngine(AlgParamSpec params, AuthToken token) {
            try {
                return super.getSignEngine(params);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The prefered types are not passed on; the generator always comes from this factory's own
         * allowed list.
         */
        @Override
        public RndGen getRndGenerator(CryptoType... prefered) {
            try {
                return super.getRndGenerator();
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The token is not passed on, so smart-card providers are never used from here.
         */
        @Override
        public RndGen getRndGenerator(AuthToken token) {
            try {
                return super.getRndGenerator();
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
