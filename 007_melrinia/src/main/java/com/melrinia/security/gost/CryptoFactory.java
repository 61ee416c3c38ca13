package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.ui.CurveParams;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.SBox;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base GOST CryptoFactory class.
 */
public abstract class CryptoFactory {
    /**
     * Type keys are kept in lower case; every lookup lowercases its argument before matching these
     * values.
     */
    public static final String STANDARD = "std";
    public static final String BASIS2K = "b2k";
    public static final String CRYPTO_C = "crc";
    public static final String CRYPTO_C2 = "crc2";
    public static final String AGAVA_C = "agava";
    public static final String CRYPTO_COM = "ccom";
    public static final String CRYPTO_COM33 = "ccom33";
    public static final String BITIS = "bitis";

    /**
     * Order in which the "ru" setup tries factories; the first one that builds and passes its
     * self-test wins.
     */
    private static final String prefferedOrder[] = {
        CRYPTO_C2, CRYPTO_COM, CRYPTO_COM33, CRYPTO_C, AGAVA_C, STANDARD
    };

    private static final String uaOrder[] = {
        BITIS
    };

    /**
     * Maps type keys to factory class names. BITIS has no entry here, so uaOrder always fails and
     * falls back to STANDARD.
     */
    private static final Hashtable providerClasses = new Hashtable();
    static {
        providerClasses.put(STANDARD, STDCryptoFactory.class.getName());
        providerClasses.put(CRYPTO_C, CryptoCCryptoFactory.class.getName());
        providerClasses.put(CRYPTO_C2, CryptoC2CryptoFactory.class.getName());
        providerClasses.put(CRYPTO_COM, CComCryptoFactory.class.getName());
        // Both ccom keys map to one class; createFactory picks the final type from the library
        // version it detects.
        providerClasses.put(CRYPTO_COM33, CComCryptoFactory.class.getName());
        providerClasses.put(AGAVA_C, AgavaCryptoFactory.class.getName());
    }

    //==========================================================================
    //++                         Static members
    //==========================================================================

    private static final Vector allowedTypes = new Vector();
    static {
        // Starts with every registered type allowed; this runs before systemFactory is created
        // below.
        allowAllCrypto();
    }

    /**
     * CryptoFactory instance.
     *
     */
    private static CryptoFactory instance;

    /**
     * Returns CryptoFactory.
     *
     * @return CryptoFactory
     */
    public static CryptoFactory getInstance() {
        // Creates the factory lazily with the standard type. This is not synchronized, so two
        // threads may each build one.
        if(instance == null) useInstance(STANDARD);
        return instance;
    }

    /**
     * Selects the first usable CryptoFactory for the given country,
     * falling back to the standard one.
     *
     * @return type of the selected CryptoFactory
     */
    public static String usePreferredInstance(String country) {
        if("ru".equalsIgnoreCase(country)) {
            for(int i = 0; i < prefferedOrder.length; i++)
                try {
                    // Any failure, including a missing native library (an Error), is caught so the
                    // next candidate can be tried.
                    useInstance(prefferedOrder[i]);
                    return instance.type;
                } catch (Throwable e) {
                    // try the next one
                }
        }
        else if("ua".equalsIgnoreCase(country)) {
            for(int i = 0; i < uaOrder.length; i++)
                try {
                    useInstance(uaOrder[i]);
                    return instance.type;
                } catch (Throwable e) {
                    // try the next one
                }
        }

        // An unknown country, or a country whose candidates all fail, ends up here. A forbidden
        // STANDARD type throws from this line.
        useInstance(STANDARD);
        return instance.type;
    }

    /**
     * Sets CryptoFactory class to produce cryptographic objects.
     *
     * @param type class of CryptoFactory to be used
     */
    public static void useInstance(String type)
            throws ForbiddenCryptoFactoryException, DefectiveCryptoFactoryException {
        // Checks the allow-list first, so a forbidden type is never instantiated or self-tested.
        if(!isAllowedCrypto(type)) throw new ForbiddenCryptoFactoryException(type);
        instance = createFactory(type);
    }

    public static CryptoFactory getSystemCryptoFactory()
    { return systemFactory; }

    //==========================================================================
    //++                      Instances
    //==========================================================================

    /** System CryptoFactory */
    private static final CryptoFactory systemFactory;
    static {
        // The system factory ignores the allow-list and is always the standard type; a failure
        // here stops class initialization.
        systemFactory = createFactory(STANDARD);
    }

    //==========================================================================
    //++                        Type related members
    //==========================================================================

    protected CryptoFactory() {}

    public String getType() { return type; }

    // set in createFactory
    private String type;

    //==========================================================================
    //++                         Crypto types control
    //==========================================================================

    /**
     * Checks if the specified crypto type is supported.
     *
     * @param type
     */
    public static boolean isSupportedCrypto(String type) {
        // A null type throws NullPointerException here instead of returning false.
        return providerClasses.get(type.toLowerCase()) != null;
    }

    /**
     * Permits the specified crypto type.
     *
     * @param type crypto type
     */
    public static void allowCrypto(String type) {
        type = type.toLowerCase();
        if(!isSupportedCrypto(type)) return;
        if(allowedTypes.contains(type)) return;
        // The Vector holds no duplicates because of the contains check above.
        allowedTypes.addElement(type);
    }

    public static void allowAllCrypto() {
        allowedTypes.removeAllElements();
        // Rebuilds the list from the registered keys only, so types not in providerClasses can
        // never be allowed.
        for(Enumeration e = providerClasses.keys(); e.hasMoreElements();)
            allowedTypes.addElement(e.nextElement());
    }

    /**
     * Forbids the specified crypto type.
     *
     * @param type crypto type
     */
    public static void disallowCrypto(String type) {
        // Takes ccom33 out of the list, but isAllowedCrypto still permits it while ccom stays
        // allowed.
        allowedTypes.removeElement(type.toLowerCase());
    }

    public static void disallowAllCrypto() {
        allowedTypes.removeAllElements();
    }

    /**
     * Takes the type in any letter case.
     */
    public static boolean isAllowedCrypto(String type) {
        // ccom33 is also allowed when plain ccom is
        if(CRYPTO_COM33.equalsIgnoreCase(type) && !allowedTypes.contains(CRYPTO_COM33))
            return allowedTypes.contains(CRYPTO_COM);
        // ccom33 reaches this line only when it is listed itself.
        return allowedTypes.contains(type.toLowerCase());
    }

    //==========================================================================
    //++                          Crypto check
    //==========================================================================
    protected abstract void selfTest() throws DefectiveCryptoFactoryException;

    /**
     * Checks whether the specified crypto is operatable.
     *
     * @param type
     * @throws DefectiveCryptoFactoryException defect crypto module
     */
    public static void canBeUsed(String type) throws DefectiveCryptoFactoryException
    { createFactory(type); }

    /**
     * Create CryptoFactory of the specified type.
     *
     * @param type
     */
    private static CryptoFactory createFactory(String type)
            throws DefectiveCryptoFactoryException {
        Class cls;
        CryptoFactory factory = null;

        type = type.toLowerCase();

        try {
            // An unregistered type gives null here; Class.forName(null) then throws and is
            // reported as defective.
            String cname = (String) providerClasses.get(type);

            cls = Class.forName(cname);
            // Class.forName never returns null, so this fallback is never taken.
            if(cls == null) cls = STDCryptoFactory.class;
            factory = (CryptoFactory) cls.newInstance();

            // startsWith covers both "ccom" and "ccom33".
            if(type.startsWith(CRYPTO_COM)) {
                factory.selfTest(); // to detect version
                // Asking explicitly for ccom33 fails when only a 3.2 library is present; asking
                // for ccom accepts either version.
                if(type.equalsIgnoreCase(CRYPTO_COM33) && !((CComCryptoFactory) factory).isNotVersion32)
                    throw new DefectiveCryptoFactoryException(type);
                // The stored type shows the version actually found, so a request for "ccom" may
                // report "ccom33".
                type = ((CComCryptoFactory) factory).isNotVersion32 ? CRYPTO_COM33 : CRYPTO_COM;
            }

            factory.type = type;
        } catch(Exception e) {
            throw new DefectiveCryptoFactoryException(type, e);
        }
        // Called outside the try block, so its exception is not wrapped; ccom factories run their
        // self-test twice.
        factory.selfTest();
        return factory;
    }

    //==========================================================================
    //++                          Cipher methods
    //==========================================================================

    /**
     * Returns factory name.
     *
     * @return
     */
    public abstract String getName();

    /**
     * Returns GostCipherMode instance with default parameters.
     * @return GostCipherMode
     */
    public GostCipherMode getCipherECB()
    { return getCipherECB(SBox.SBOX_1); }

    /**
     * Returns GostCipherMode instance.
     * @param sbox substitution boxes to be used
     * @return GostCipherMode
     * @see SBox
     */
    public abstract GostCipherMode getCipherECB(SBox sbox);

    /**
     * Returns GostCipherMode instance with default parameters.
     * @return GostCipherMode
     */
    public GostCipherMode getCipherOFB()
    { return getCipherOFB(SBox.SBOX_1); }

    /**
     * Does not depend on the factory subclass; every factory returns the same wrapper type with
     * SBOX_1.
     */
    public GostCipherMode getCipherOFB18()
    { return new Gost3410KeyWrapper(SBox.SBOX_1); }

    /**
     * Returns GostCipherMode instance.
     * @param sbox substitution boxes to be used
     * @return GostCipherMode
     * @see SBox
     */
    public abstract GostCipherMode getCipherOFB(SBox sbox);

    /**
     * Returns GostCipherMode instance with default parameters.
     * @return GostCipherMode
     */
    public GostCipherMode getCipherCFB()
    { return getCipherCFB(SBox.SBOX_1); }

    /**
     * Returns GostCipherMode instance.
     * @param sbox substitution boxes to be used
     * @return GostCipherMode
     * @see SBox
     */
    public abstract GostCipherMode getCipherCFB(SBox sbox);

    //==========================================================================
    //++                           Hash methods
    //==========================================================================

    /**
     * Returns MacEngine instance with default parameters.
     * @return MessageDigestBase
     */
    public MessageDigestBase getMacEngine()
    { return getMacEngine(SBox.SBOX_1); }

    /**
     * Returns MacEngine instance.
     * @param sbox substitution boxes to be used
     * @return MessageDigestBase
     * @see SBox
     */
    public abstract MessageDigestBase getMacEngine(SBox sbox);

    /**
     * Returns GostHash instance with default parameters.
     * @return GostHash
     */
    public GostHash getDigestEngine()
    { return getDigestEngine(SBox.SBOX_1); }

    /**
     * Returns GostHash instance.
     * @param sbox substitution boxes to be used
     * @return GostHash
     * @see SBox
     */
    public abstract GostHash getDigestEngine(SBox sbox);

    /**
     * Returns GostHash(GOST2012) instance.
     * @param dgstLen digest length
     * @return GostHash
     */
    public GostHash getDigestEngine2012(int dgstLen)
    { throw new RuntimeException("not implemented"); }

    public GostHash getDigest18()
    { return new GostHash18(); }

    //==========================================================================
    //++                         Key generation
    //==========================================================================

    /**
     * Returns GostKeyHandler instance with default parameters.
     * @return GostKeyHandler
     */
    public abstract GostKeyHandler getKeyGenerator();

    /**
     * Returns GostKeyHandler instance.
     *
     * @param paramSet
     * @return GostKeyHandler
     * @see CurveParams
     */
    protected abstract GostKeyHandler createKeyGenerator(CurveParams paramSet);

    /**
     * Returns GostKeyHandler instance.
     *
     * @param paramSet
     * @return GostKeyHandler
     * @see GOST3410ECParams
     */
    protected abstract GostKeyHandler createKeyGenerator(GOST3410ECParams paramSet);

    /**
     * Returns GostKeyHandler instance.
     *
     * @param paramSet 
     * @return GostKeyHandler
     * @see GOST3410ECParams2012
     */
    protected GostKeyHandler createKeyGenerator(GOST3410ECParams2012 paramSet)
    { throw new RuntimeException("not implemented"); }

    /**
     * Returns GostKeyHandler instance.
     *
     * @param paramSet
     * @return GostKeyHandler
     * @see AlgParamSpec
     */
    public GostKeyHandler getKeyGenerator(AlgParamSpec paramSet) {
        // Checks run in this order, and each parameter kind goes to its own createKeyGenerator
        // overload.
        if(paramSet instanceof Gost2001ParamSet)
            return createKeyGenerator(((Gost2001ParamSet) paramSet).getCurveParams());
        if(paramSet instanceof GOST3410ECParamsWrapper)
            return createKeyGenerator(((GOST3410ECParamsWrapper) paramSet).getParams());
        if(paramSet instanceof GOST3410ECParamsWrapper2012)
            return createKeyGenerator(((GOST3410ECParamsWrapper2012) paramSet).getParams());

        // A null paramSet causes a NullPointerException here.
        throw new IllegalArgumentException("unknown params: "
                + paramSet.getOID());
    }

    //==========================================================================
    //++                        Sign/Verify methods
    //==========================================================================

    /**
     * Returns GostSignerBase instance with default parameters.
     * @return GostSignerBase
     */
    public abstract GostSignerBase getSignEngine();

    public abstract GostSignerBase getECSignEngine();

    public GostSignerBase getECSignEngine2012()
    { throw new RuntimeException("not implemented"); }

    /**
     * Uses the same type mapping as getKeyGenerator(AlgParamSpec): Gost2001ParamSet selects
     * getSignEngine, not the EC engine.
     */
    public GostSignerBase getSignEngine(AlgParamSpec paramSet) {
        if(paramSet instanceof Gost2001ParamSet)
            return getSignEngine();
        if(paramSet instanceof GOST3410ECParamsWrapper)
            return getECSignEngine();
        if(paramSet instanceof GOST3410ECParamsWrapper2012)
            return getECSignEngine2012();

        throw new IllegalArgumentException("unknown params: "
                + paramSet.getOID());
    }

    //==========================================================================
    //++                       Random generation
    //==========================================================================

    /**
     * Returns RandomSource instance.
     * @return RandomSource
     */
    public abstract RandomSource getRndGenerator();

    //==========================================================================
    //++                          Utility methods
    //==========================================================================

    public static void main(String[] args) {
        String msg = "OK";

        if(args.length == 0) {
            System.out.println("Usage: CryptoFactory <crypto_type>");
            System.exit(0);
        }

        try {
            // Builds and self-tests the factory without checking the allow-list or changing the
            // current instance.
            CryptoFactory.canBeUsed(args[0]);
        } catch(Throwable e) {
            e.printStackTrace();
            msg = "ERROR";
        }
        System.out.println(args[0] + " - " + msg);
    }
}
