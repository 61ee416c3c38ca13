package com.melrinia.security.ccom;

import com.melrinia.security.CryptoCombine;
import com.melrinia.security.CryptoProvider;
import com.melrinia.security.FaultyCryptoException;
import com.melrinia.security.provider.GostAlgorithm;

/**
 * Класс для идентификации реализации Крипто-КОМ.
 */
public abstract class CComCryptoProvider extends CryptoProvider {
    /**
     * Задает идентификатор и имя реализации Крипто-КОМ.
     *
     * @param id идентификатор реализации
     * @param name имя реализации
     */
    CComCryptoProvider(String id, String name) {
        super(id, name);
    }

    /**
     * Возвращает экзепляр текущей реализации Крипто-КОМ
     *
     * @return экзепляр текущей реализации Крипто-КОМ
     * @throws FaultyCryptoException в случае невозможности
     * создания {@link com.melrinia.security.CryptoProvider}
     */
    public static CComCryptoProvider getInstance() throws FaultyCryptoException {
        // Only reads the static field; any failure loading CComCryptoCombine is wrapped with a
        // 3.4.1 provider as the reported source.
        try {
            return CComCryptoCombine.provider;
        } catch (Throwable e) {
            throw new FaultyCryptoException(new CComCryptoProvider.V3_4_1(),e);
        }
    }

    @Override
    public CryptoCombine createCryptoCombine() throws FaultyCryptoException {
        // Ignores which provider object it is called on and always builds the combine for the
        // detected version.
        return new CComCryptoCombine();
    }

    /**
     * Класс для идентификации версии 3.2.
     */
    public static class V3_2 extends CComCryptoProvider {
        /**
         * Константа, описывающая идентификатор версии 3.2.
         */
        public static final String ID = "ccom";
        /**
         * Константа, описывающая имя версии 3.2.
         */
        public static final String NAME = "СКЗИ \"Крипто-КОМ 3.2\"";

        /**
         * Инициализирует регистрацией идентификатор и имя версии Крипто-КОМ.
         */
        V3_2() {
            super(ID, NAME);
        }

        /**
         * Возвращает <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае.
         *
         * @param mechanism идентификатор провеояемого механизма
         * @return <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае
         */
        @Override
        public boolean isSupported(GostAlgorithm mechanism) {
            // 3.2 is the only version whose list includes ECB, OFB, CFB, MAC, KeyGen1994 and
            // Sign1994, matching the V3_2-only branches in CComCryptoCombine.
            switch (mechanism) {
                case CipherECB:
                case CipherOFB:
                case CipherCFB:
                case Mac:
                case KeyGen1994:
                case Sign1994:
                case Digest1994:
                case KeyGen2001:
                case Sign2001:
                case RndGen:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Реализация {@link com.melrinia.security.CryptoProvider} для версии 3.3
     */
    public static class V3_3 extends CComCryptoProvider {
        /**
         * Константа, описывающая идентификатор версии 3.3.
         */
        public static final String ID = "ccom33";
        /**
         * Константа, описывающая имя версии 3.3.
         */
        public static final String NAME = "СКЗИ \"Крипто-КОМ 3.3\"";

        /**
         * Инициализирует регистрацией идентификатор и имя версии Крипто-КОМ.
         */
        V3_3() {
            super(ID, NAME);
        }

        /**
         * Возвращает <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае.
         *
         * @param mechanism идентификатор провеояемого механизма
         * @return <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае
         */
        @Override
        public boolean isSupported(GostAlgorithm mechanism) {
            // Same as 3.2 minus the GOST 28147 modes, MAC and the 1994 signature mechanisms; none
            // of the 2012 mechanisms are listed.
            switch (mechanism) {
                case Digest1994:
                case KeyGen2001:
                case Sign2001:
                case RndGen:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Реализация {@link com.melrinia.security.CryptoProvider} для версии 3.3
     * исп. 40, 41
     */
    public static class V3_3_4 extends CComCryptoProvider {
        /**
         * Константа, описывающая идентификатор версии 3.3.
         */
        public static final String ID = "ccom33";
        /**
         * Константа, описывающая имя версии 3.3 исп. 40, 41.
         */
        public static final String NAME = "СКЗИ \"Крипто-КОМ 3.3\" исп. 40, 41";

        /**
         * Инициализирует регистрацией идентификатор и имя версии Крипто-КОМ.
         */
        V3_3_4() {
            super(ID, NAME);
        }

        /**
         * Возвращает <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае.
         *
         * @param mechanism идентификатор провеояемого механизма
         * @return <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае
         */
        @Override
        public boolean isSupported(GostAlgorithm mechanism) {
            // Adds the 2012 digest, key generation and signature to the 3.3 list, matching the >=
            // V3_3_4 checks in CComCryptoCombine.
            switch (mechanism) {
                case Digest1994:
                case KeyGen2001:
                case Sign2001:
                case RndGen:
                case Digest2012:
                case KeyGen2012:
                case Sign2012:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Реализация {@link com.melrinia.security.CryptoProvider} для версии 3.4
     * исп. 40, 41
     */
    public static class V3_4 extends CComCryptoProvider {
        /**
         * Константа, описывающая идентификатор версии 3.4.
         */
        public static final String ID = "ccom34";
        /**
         * Константа, описывающая имя версии 3.4 исп. 40, 41.
         */
        public static final String NAME = "СКЗИ \"Крипто-КОМ 3.4\" исп. 40, 41";

        /**
         * Инициализирует регистрацией идентификатор и имя версии Крипто-КОМ.
         */
        V3_4() {
            super(ID, NAME);
        }

        /**
         * Возвращает <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае.
         *
         * @param mechanism идентификатор провеояемого механизма
         * @return <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае
         */
        @Override
        public boolean isSupported(GostAlgorithm mechanism) {
            // Lists the same mechanisms as V3_3_4.
            switch (mechanism) {
                case Digest1994:
                case KeyGen2001:
                case Sign2001:
                case RndGen:
                case Digest2012:
                case KeyGen2012:
                case Sign2012:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Реализация {@link com.melrinia.security.CryptoProvider} для версии 3.4.1
     * исп. 42, 43
     */
    public static class V3_4_1 extends CComCryptoProvider {
        /**
         * Константа, описывающая идентификатор версии 3.4.1.
         */
        public static final String ID = "ccom341";
        /**
         * Константа, описывающая имя версии 3.4.1 исп. 42, 43.
         */
        public static final String NAME = "СКЗИ \"Крипто-КОМ 3.4\" исп. 42, 43";

        /**
         * Инициализирует регистрацией идентификатор и имя версии Крипто-КОМ.
         */
        V3_4_1() {
            super(ID, NAME);
        }

        /**
         * Возвращает <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае.
         *
         * @param mechanism идентификатор провеояемого механизма
         * @return <code>true</code> если идентификатор <code>mechanism</code> поддерживается данной версией Крипто-КОМ,
         * <code>false</code> в противном случае
         */
        @Override
        public boolean isSupported(GostAlgorithm mechanism) {
            // KeyGen2001 is left out while Sign2001 stays, matching
            // getKeyGenerator(GOST3410ECParams) throwing above 340.
            switch (mechanism) {
                case Digest1994:
                case Sign2001:
                case RndGen:
                case Digest2012:
                case KeyGen2012:
                case Sign2012:
                    return true;
                default:
                    return false;
            }
        }
    }
}
