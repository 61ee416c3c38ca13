package com.melrinia.security.provider;

import com.melrinia.security.ccom.CComCryptoProvider;
import com.melrinia.security.icrypto.StandardCryptoProvider;
import com.melrinia.security.scard.SmartCardCryptoProvider;

/**
 * Известные СКЗИ: идентификатор, название, класс провайдера и вид хранилища ключей.
 */
public enum CryptoProviderType {
    CRYPTO_COM("ccom", "СКЗИ \"Крипто-КОМ 3.2\"", CComCryptoProvider.class, KeyStorageType.FILE),
    CRYPTO_COM33("ccom33", "СКЗИ \"Крипто-КОМ 3.3\"", CComCryptoProvider.class, KeyStorageType.FILE),
    CRYPTO_COM34("ccom34", "СКЗИ \"Крипто-КОМ 3.4\" исп. 40, 41", CComCryptoProvider.class, KeyStorageType.FILE),
    CRYPTO_COM341("ccom341", "СКЗИ \"Крипто-КОМ 3.4\" исп. 42, 43", CComCryptoProvider.class, KeyStorageType.FILE),
    IBANK2KEY(SmartCardCryptoProvider.CryptoModuleC.ID, SmartCardCryptoProvider.CryptoModuleC.NAME, SmartCardCryptoProvider.CryptoModuleC.class, KeyStorageType.MSKEY),
    RUTOKEN(SmartCardCryptoProvider.RutokenECP.ID, SmartCardCryptoProvider.RutokenECP.NAME, SmartCardCryptoProvider.RutokenECP.class, KeyStorageType.MSKEY),
    RUTOKEN2(SmartCardCryptoProvider.RutokenECP2.ID, SmartCardCryptoProvider.RutokenECP2.NAME, SmartCardCryptoProvider.RutokenECP2.class, KeyStorageType.MSKEY),
    RUTOKEN2_2100(SmartCardCryptoProvider.RutokenECP2_2100.ID, SmartCardCryptoProvider.RutokenECP2_2100.NAME, SmartCardCryptoProvider.RutokenECP2_2100.class, KeyStorageType.MSKEY),
    RUTOKEN2_3000(SmartCardCryptoProvider.RutokenECP2_3000.ID, SmartCardCryptoProvider.RutokenECP2_3000.NAME, SmartCardCryptoProvider.RutokenECP2_3000.class, KeyStorageType.MSKEY),
    JACARTA(SmartCardCryptoProvider.JacartaGost.ID, SmartCardCryptoProvider.JacartaGost.NAME, SmartCardCryptoProvider.JacartaGost.class, KeyStorageType.MSKEY),
    CRYPTO_TOKEN_EP(SmartCardCryptoProvider.CryptoTokenEP.ID, SmartCardCryptoProvider.CryptoTokenEP.NAME, SmartCardCryptoProvider.CryptoTokenEP.class, KeyStorageType.MSKEY),
    MSKEY5(SmartCardCryptoProvider.MSKeyK.ID, SmartCardCryptoProvider.MSKeyK.NAME, SmartCardCryptoProvider.MSKeyK.class, KeyStorageType.MSKEY),
    ANGARA(SmartCardCryptoProvider.Angara.ID, SmartCardCryptoProvider.Angara.NAME, SmartCardCryptoProvider.Angara.class, KeyStorageType.MSKEY),
    TRUSTSCREEN(SmartCardCryptoProvider.TrustScreen.ID, SmartCardCryptoProvider.TrustScreen.NAME, SmartCardCryptoProvider.TrustScreen.class, KeyStorageType.MSKEY),
    STANDARD(StandardCryptoProvider.ID, StandardCryptoProvider.NAME, StandardCryptoProvider.class, KeyStorageType.FILE);

    private final String id;
    private final String name;
    final Class<? extends CryptoProvider> providerClass;
    final KeyStorageType storage;

    private CryptoProviderType(String id, String name, Class<? extends CryptoProvider> providerClass,
            KeyStorageType storage) {
        this.id = id;
        this.name = name;
        this.providerClass = providerClass;
        this.storage = storage;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public KeyStorageType getStorage() {
        return storage;
    }

    /**
     * Case-insensitive; null for an unknown id.
     */
    public static CryptoProviderType fromId(String id) {
        for (CryptoProviderType type : values()) {
            if (type.id.equalsIgnoreCase(id))
                return type;
        }
        return null;
    }
}
