package com.melrinia.signer.entities;

/**
 * Параметры для создания ключей.
 */
@SuppressWarnings("unused")
public enum AlgorithmParams {
    /**
     * СКЗИ "КриптоПро CSP" 2001 (Сессия (A))
     */
    CRYPTOPRO_2001_A("id-GostR3410-2001-CryptoPro-A-ParamSet",
            "1.2.643.2.2.19",
            "1.2.643.2.2.35.1",
            "GOST R 34.10-2001"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2001 (Сессия (B))
     */
    CRYPTOPRO_2001_B("id-GostR3410-2001-CryptoPro-B-ParamSet",
            "1.2.643.2.2.19",
            "1.2.643.2.2.35.2",
            "GOST R 34.10-2001"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2001 (Сессия (C))
     */
    CRYPTOPRO_2001_C("id-GostR3410-2001-CryptoPro-C-ParamSet",
            "1.2.643.2.2.19",
            "1.2.643.2.2.35.3",
            "GOST R 34.10-2001"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2001 (Открытый ключ обмена (A))
     */
    CRYPTOPRO_2001_XCHA("id-GostR3410-2001-CryptoPro-XchA-ParamSet",
            "1.2.643.2.2.19",
            "1.2.643.2.2.36.0",
            "GOST R 34.10-2001"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2001 (Открытый ключ обмена (B))
     */
    CRYPTOPRO_2001_XCHB("id-GostR3410-2001-CryptoPro-XchB-ParamSet",
            "1.2.643.2.2.19",
            "1.2.643.2.2.36.1",
            "GOST R 34.10-2001"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2012 256 (Сессия (A))
     */
    CRYPTOPRO_2012_256_A("id-GostR3410-2012-256-CryptoPro-A-ParamSet",
            "1.2.643.7.1.1.3.2",
            "1.2.643.2.2.35.1",
            "GOST R 34.10-2012-256"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2012 256 (Сессия (B))
     */
    CRYPTOPRO_2012_256_B("id-GostR3410-2012-256-CryptoPro-B-ParamSet",
            "1.2.643.7.1.1.3.2",
            "1.2.643.2.2.35.2",
            "GOST R 34.10-2012-256"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2012 256 (Сессия (C))
     */
    CRYPTOPRO_2012_256_C("id-GostR3410-2012-256-CryptoPro-C-ParamSet",
            "1.2.643.7.1.1.3.2",
            "1.2.643.2.2.35.3",
            "GOST R 34.10-2012-256"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2012 256 (Открытый ключ обмена (A))
     */
    CRYPTOPRO_2012_256_XCHA("id-GostR3410-2012-256-CryptoPro-XchA-ParamSet",
            "1.2.643.7.1.1.3.2",
            "1.2.643.2.2.36.0",
            "GOST R 34.10-2012-256"
    ),

    /**
     * СКЗИ "КриптоПро CSP" 2012 256 (Открытый ключ обмена (B))
     */
    CRYPTOPRO_2012_256_XCHB("id-GostR3410-2012-256-CryptoPro-XchB-ParamSet",
            "1.2.643.7.1.1.3.2",
            "1.2.643.2.2.36.1",
            "GOST R 34.10-2012-256"
    ),

    /**
     * ГОСТ Р 34.10-2012 512 (Набор параметров А)
     */
    TC26_2012_512_A("id-tc26-gost-3410-12-512-paramSetA",
            "1.2.643.7.1.1.3.3",
            "1.2.643.7.1.2.1.2.1",
            "GOST R 34.10-2012-512"
    ),

    /**
     * ГОСТ Р 34.10-2012 512 (Набор параметров B)
     */
    TC26_2012_512_B("id-tc26-gost-3410-12-512-paramSetB",
            "1.2.643.7.1.1.3.3",
            "1.2.643.7.1.2.1.2.2",
            "GOST R 34.10-2012-512"
    );

    /**
     * OID of the elliptic-curve parameter set. For example, "1.2.643.2.2.35.1" is shared by the
     * 2001 and 2012-256 session A sets.
     */
    private final String oid;
    /**
     * Signature algorithm OID, the same for every set of one algorithm family.
     */
    private final String signAlgorithmOid;
    private final String name;
    private final String algName;

    /**
     * Parameter order is name, signature OID, curve OID, algorithm name. The fields are declared
     * in a different order.
     */
    AlgorithmParams(
            String name,
            String signAlgorithmOid,
            String oid,
            String algName
    ) {
        this.name = name;
        this.signAlgorithmOid = signAlgorithmOid;
        this.oid = oid;
        this.algName = algName;
    }


    /**
     * <p>Возвращает строку, содержащую OID набора параметров эллиптической кривой, используемых в алгоритме ГОСТ.</p>
     *
     * <p>Эта строка содержит запись OID в нотации с точками.</p>
     */
    public String getOid() {
        return oid;
    }

    /**
     * <p>Возвращает строку, содержащую OID используемого алгоритма подписи ГОСТ.</p>
     *
     * <p>Эта строка содержит запись OID в нотации с точками.</p>
     */
    public String getSignAlgorithmOid() {
        return signAlgorithmOid;
    }

    /**
     * <p>Возвращает название набора параметров эллиптической кривой, используемых в алгоритме ГОСТ.</p>
     *
     * <p>Например, «id-GostR3410-2012-256-CryptoPro-C-ParamSet».</p>
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Возвращает название используемого алгоритма подписи ГОСТ.</p>
     *
     * <p>Например, "GOST R 34.10-2012-256".</p>
     */
    public String getAlgName() {
        return algName;
    }

    /**
     * Получить по {@link #getName()}.
     */
    public static AlgorithmParams getByName(String name) {
        // These four exchange-set names return fixed constants before the general search by name
        // below.
        switch (name) {
            case "id-GostR3410-2001-CryptoPro-XchA-ParamSet":
                return CRYPTOPRO_2001_A;
            case "id-GostR3410-2001-CryptoPro-XchB-ParamSet":
                return CRYPTOPRO_2001_C;
            case "id-GostR3410-2012-256-CryptoPro-XchA-ParamSet":
                return CRYPTOPRO_2012_256_A;
            case "id-GostR3410-2012-256-CryptoPro-XchB-ParamSet":
                return CRYPTOPRO_2012_256_C;
        }

        // Linear search by getName(). Names that are not listed throw IllegalArgumentException,
        // and null throws NullPointerException in the switch.
        for (AlgorithmParams algorithmParams : values()) {
            if (algorithmParams.getName().equals(name)) {
                return algorithmParams;
            }
        }
        throw new IllegalArgumentException("Набор параметров алгоритма \"" + name + "\" не поддерживается");
    }
}
