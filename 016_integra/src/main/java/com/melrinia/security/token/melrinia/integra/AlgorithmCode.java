package com.melrinia.security.token.melrinia.integra;

/**
 * [ru] Перечисление кодов алгоритмов. <br>
 * [en] Enum of algorithm codes <br>
 */
public enum AlgorithmCode {

    /**
     * Codes step by 0x10 in declaration order, except GOST3410_2012_PARAMS (0xC0). The parameter
     * constructors compare these codes against literal values, so changing a code makes those
     * constructors throw.
     */
    USER_PASSWORD(0x0),    /*<<! [ru] пароль пользователя [en] User password*/
    GOST28147_SBOX(0x10),    /*<<! [ru] таблица замен ГОСТ 28147-89 [en] GOST 28147-89 SBOX*/
    TDES(0x20),    /*<<! [ru] ключ к алогритму Triple DES [en] Triple DES key*/
    AES(0x30),   /*<<! [ru] ключ к алгоритму AES [en] AES key*/
    DSTU4145_PARAMS(0x40),    /*<<! [ru] кривые, используемые в ДСТУ 4145 [en] Curve, for using in DSTU 4145*/
    GOST3410_PARAMS(0x50),    /*<<! [ru] кривые, используемые в ГОСТ Р 34.10-2001 [en] Curve, for using in GOST R 34.10-2001*/
    GOST3410_2012_PARAMS(0xC0), /*<<! [ru] кривые, используемые в ГОСТ Р 34.10-2012 [en] Curve, for using in GOST R 34.10-2012*/
    RSA(0x60),    /*<<! [ru] ключ к алгоритму RSA [en] RSA key*/
    DSA_PARAMS(0x70),    /*<<! [ru] параметры алгоритма DSA [en] DSA parameters*/
    ECDSA_PARAMS(0x80),    /*<<! [ru] параметры алгоритма ECDSA [en] ECDSA parameters*/
    HMAC(0xB0);    /*<<! [ru] ключ к алгоритму HMAC [en] HMAC key*/

    /**
     * The code is fixed per constant and is only readable inside the package.
     */
    private int code;

    private AlgorithmCode(int code) {
        this.code = code;
    }

    /**
     * [ru] Получить код алгоритма.
     * [en] Get algorithm code
     *
     * @return [ru] код алгоритма [en] algorithm code
     */
    final int getCode() {
        return code;
    }
}
