package com.melrinia.security.gepard;

/**
 * Класс, возвращающий экземпляры различных объектов, используемых при
 * шифровании.
 * При получении экземпляров объектов необходимо учитывать возможность повторного использования.
 */
public abstract class CryptoFactory
{
    private String type;

    /**
     * Экземпляр класса, выполняющего функцию фабрики.
     */
    private static CryptoFactory instance = null;

    /**
     * Key generation without arguments uses DSTU 4145 parameter set 7, whereas getSignEngine
     * without arguments uses SignParam.getDefault().
     */
    private static final SignParamsSpec defaultSignParams = DSTU4145ECSignParams.DEFAULT_7;

    /**
     * Получение фабрики алгоритмов ГОСТ28147-89.
     *
     * @return фабрика алгоритмов ГОСТ28147-89.
     */
    public static CryptoFactory getInstance()
    {
        // Lazy creation is unsynchronized; two threads may each build a factory and the last
        // assignment wins.
        if (instance == null)
        {
            useInstance("std");
        }
        return instance;
    }

    /**
     * Возвращает параметры подписи фабрики.
     *
     * @return параметры подписи
     */
    public abstract SignParamsSpec getSignParamSpec();

    /**
     * Устанавливает фабрику предпочтительного типа и возвращает её тип.
     *
     * @return Тип фабрики
     */
    public static String usePreferredInstance()
    {
        // Always reinitializes with "std", discarding any factory chosen earlier through
        // useInstance.
        useInstance("std");
        return instance.type;
    }

    /**
     * Instantiates and sets instance according to given name.
     * Currently two crypto factories are available 'std' and 'gepard'.
     * Default is 'std'. Throws exception if factory class doesn't have appropriate constructor without params.
     *
     * @param name Specified factory name
     */
    public static void useInstance(String name)
    {
        try
        {
            Class factoryClass;
            if (GostNative.isNativeLoaded())
            {
                // Which class is loaded depends only on whether the native library is present,
                // never on name; name only sets the reported type.
                factoryClass = Class.forName("com.melrinia.security.gepard.GepardCryptoFactory2");
            }
            else
            {
                factoryClass = Class.forName("com.melrinia.security.gepard.GepardCryptoFactory");
            }

            // Any name other than "std" or "gepard", compared case-insensitively, is stored as
            // "std" rather than rejected.
            if (!"std".equalsIgnoreCase(name) && !"gepard".equalsIgnoreCase(name))
            {
                name = "std";
            }

            // The static instance is replaced before type is set, so a concurrent getInstance can
            // briefly see a factory whose type is still null.
            instance = (CryptoFactory)factoryClass.newInstance();

            instance.type = name;
            // The random generator is created up front so its seeding cost is paid here rather
            // than on first use.
            instance.getRndGenerator(); // initializes the random generator
        }
        catch (Exception e)
        {
            // Every failure, including a missing factory class or constructor, is rethrown
            // unchecked with the requested name.
            throw new RuntimeException("Initialize crypto factory error. Type name: " + name, e);
        }
    }

    /**
     * Включает и устанавливает максимальный размер используемой памяти при ускорении.
     *
     * @param count Количество записей в кэше
     */
    public static void enableAcceleration(int count)
    {
        // Applies to the shared OptimizationCache, so it affects every factory and engine in the
        // process.
        OptimizationCache.getInstance().setMemoryLimit(count);
    }

    /**
     * Отключает ускорение.
     */
    public static void disableAcceleration()
    {
        // A limit of zero is how acceleration is turned off.
        enableAcceleration(0);
    }

    /**
     * Returns the factory type.
     *
     * @return Factory type ('std' or 'gepard')
     */
    public String getType()
    {
        return type;
    }

    /**
     * Returns the factory name according to used library
     *
     * @return Factory name
     */
    public abstract String getName();

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 в режиме ECB для шифрования с
     * параметрами по умолчанию.
     * То есть {@code getCipherECB(CipherParam.getDefault())}.
     *
     * @return объект Cipher
     * @see #getCipherECB(CipherParam)
     */
    public Cipher getCipherECB()
    {
        return getCipherECB(CipherParam.getDefault());
    }

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 в режиме ECB для шифрования с
     * данными параметрами.
     *
     * @param param параметры для функции шифрования
     * @return объект Cipher
     * @see com.melrinia.security.gepard.CipherParam
     */
    public abstract Cipher getCipherECB(CipherParam param);

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 в режиме OFB для шифрования с
     * параметрами по умолчанию.
     * То есть {@code getCipherOFB(CipherParam.getDefault())}.
     *
     * @return объект Cipher
     * @see #getCipherOFB(CipherParam)
     */
    public Cipher getCipherOFB()
    {
        return getCipherOFB(CipherParam.getDefault());
    }

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 в режиме OFB 1.8 для шифрования
     * с параметрами по умолчанию.
     *
     * @return объект Cipher
     */
    public Cipher getCipherOFB18()
    {
        // Unlike the other cipher getters this is not delegated to the subclass, so every factory
        // returns the same counter-mode implementation.
        return new GostCntCipher(CipherParam.getDefault());
    }

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 в режиме OFB для шифрования с
     * данными параметрами.
     *
     * @param param параметры для функции шифрования
     * @return объект Cipher
     * @see com.melrinia.security.gepard.CipherParam
     */
    public abstract Cipher getCipherOFB(CipherParam param);

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 в режиме CFB для шифрования с
     * параметрами по умолчанию.
     * То есть {@code getCipherCFB(CipherParam.getDefault())}.
     *
     * @return объект Cipher
     * @see #getCipherCFB(CipherParam)
     */
    public Cipher getCipherCFB()
    {
        return getCipherCFB(CipherParam.getDefault());
    }

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 в режиме CFB для шифрования с
     * данными параметрами.
     *
     * @param param параметры для функции шифрования
     * @return объект Cipher
     * @see com.melrinia.security.gepard.CipherParam
     */
    public abstract Cipher getCipherCFB(CipherParam param);


    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 для вычисления
     * имитовставки с параметрами по умолчанию.
     * То есть {@code getMacEngine(CipherParam.getDefault())}.
     *
     * @return объект вычисления имитовставки.
     * @see #getMacEngine(CipherParam)
     */
    public Mac getMacEngine()
    {
        return getMacEngine(CipherParam.getDefault());
    }

    /**
     * Возвращает экземпляр объекта ГОСТ28147-89 для вычисления
     * имитовставки с данными параметрами.
     *
     * @param param параметры для функции шифрования
     * @return объект вычисления имитовставки.
     * @see com.melrinia.security.gepard.CipherParam
     */
    public abstract Mac getMacEngine(CipherParam param);

    /**
     * Возвращает экземпляр класса, реализующего ГОСТ функцию хеширования
     * с параметрами по умолчанию. То есть {@code getDigestEngine(CipherParam.getDefault())}.
     *
     * @return новый объект типа Digest
     * @see #getDigestEngine(DigestParamsSpec)
     */
    public Digest getDigestEngine()
    {
        // CipherParam is passed as a DigestParamsSpec, so this resolves to the abstract
        // getDigestEngine(DigestParamsSpec).
        return getDigestEngine(CipherParam.getDefault());
    }

    /**
     * Возвращает экземпляр класса, реализующего ГОСТ функцию хеширования
     * с заданными параметрами.
     *
     * @param params параметры для алгоритма хеширования
     * @return объект хеширования
     */
    public abstract Digest getDigestEngine(DigestParamsSpec params);

    /**
     * Создает ГОСТ фукцию хеширования 1.8 с параметрами по умолчанию.
     *
     * @return ГОСТ объект хеширования 1.8
     */
    public Digest getDigest18()
    {
        // Not delegated to the subclass; every factory returns the same digest class.
        return new HashEngineDigest();
    }

    /**
     * Returns a key pair generator modified for current implementation.
     *
     * @return key pair generator
     */
    public SignEngine2 getKeyGenerator()
    {
        return getKeyGenerator(defaultSignParams);
    }

    /**
     * Template methods for getKeyGenerator and getSignEngine.
     */
    protected abstract SignEngine2 createKeyGenerator(SignParam param);
    protected abstract SignEngine2 createKeyGenerator(DSTU4145ECSignParams param);

    /**
     * Returns a key pair generator modified for current implementation and given signature parameters.
     *
     * @param params the parameters
     * @return the SignEngine object
     */
    public SignEngine2 getKeyGenerator(SignParamsSpec params)
    {
        // Dispatch is by concrete parameter class; a null params throws NullPointerException from
        // the error message rather than this RuntimeException.
        if (params instanceof SignParam)
        {
            return createKeyGenerator((SignParam)params);
        }

        if (params instanceof DSTU4145ECSignParams)
        {
            return createKeyGenerator((DSTU4145ECSignParams)params);
        }

        // Any other SignParamsSpec implementation is unsupported.
        throw new RuntimeException("Unknown signature parameters specification: " + params.getClass().getName());
    }

    /**
     * Возвращает экземпляр класса, поддерживающего подпись и проверку
     * подписи с параметрами по умолчанию.
     *
     * @return объект типа SignEngine
     * @see #getSignEngine(SignParamsSpec)
     */
    public SignVerifier getSignEngine()
    {
        // Calls createSignEngine directly, skipping the type dispatch in
        // getSignEngine(SignParamsSpec).
        return createSignEngine(SignParam.getDefault());
    }

    /**
     * Template methods for getKeyGenerator and getSignEngine.
     */
    protected abstract SignVerifier createSignEngine(SignParam param);
    protected abstract SignVerifier createSignEngine(DSTU4145ECSignParams param);

    /**
     * Возвращает экземпляр класса, поддерживающего подпись и проверку
     * подписи.
     *
     * @param params параметры для алгоритмов подписи и проверки подписи
     * @return объект типа SignEngine
     */
    public SignVerifier getSignEngine(SignParamsSpec params)
    {
        // Same dispatch rules as getKeyGenerator: SignParam first, then DSTU4145ECSignParams,
        // otherwise an exception.
        if (params instanceof SignParam)
        {
            return createSignEngine((SignParam)params);
        }

        if (params instanceof DSTU4145ECSignParams)
        {
            return createSignEngine((DSTU4145ECSignParams)params);
        }

        throw new RuntimeException("Unknown signature parameters specification: " + params.getClass().getName());
    }

    /**
     * Возвращает экземпляр класса, генерирующего случайные числа.
     *
     * @return Генератор случайных чисел
     */
    public abstract RndGen getRndGenerator();
}
