/*
 * Lists the supported key carrier types, each with a short code, a display description and the
 * transport Protocol used to reach it. The static lookups scan values() in declaration order and
 * compare codes exactly, case-sensitively. They return null for an unknown or null code instead of
 * throwing. Callers can therefore map a stored code string to a protocol or label without handling
 * exceptions.
 */
package com.melrinia.ui;

import com.melrinia.sinker.transport.Protocol;

public enum KeyType {
    /**
     * STANDART is the only constant with an empty description, so descriptionByCode("std") returns
     * an empty string rather than null.
     */
    STANDART("std", "", Protocol.FILE_PROTOCOL),
    AGAVA("agava", "ПБЗИ \"Агава-С 5.0\"", Protocol.FILE_PROTOCOL),
    CRC("crc", "ПБЗИ \"Крипто-Си 1.0\"", Protocol.FILE_PROTOCOL),
    CRC2("crc2", "ПБЗИ \"Крипто-Си\" Версия 2.0", Protocol.FILE_PROTOCOL),
    CCOM("ccom", "СКЗИ \"Крипто-КОМ 3.2\"", Protocol.FILE_PROTOCOL),
    CCOM33("ccom33", "СКЗИ \"Крипто-КОМ 3.3\"", Protocol.FILE_PROTOCOL),
    /**
     * This constant and every one after it uses MSKEY_PROTOCOL, while the six constants above use
     * FILE_PROTOCOL.
     */
    IBANK2KEY("ibank2key", "USB-токен/смарт-карта \"iBank 2 Key\" (СКЗИ \"Криптомодуль-С\")", Protocol.MSKEY_PROTOCOL),
    RUTOKEN("rutoken", "СКЗИ \"РУТОКЕН ЭЦП\"", Protocol.MSKEY_PROTOCOL),
    RUTOKEN2("rutoken_2", "СКЗИ \"Рутокен ЭЦП 2.0\"", Protocol.MSKEY_PROTOCOL),
    JACARTA("jacarta", "СКЗИ \"Криптотокен\" в составе изделия JaCarta ГОСТ", Protocol.MSKEY_PROTOCOL),
    CRYPTOKENEP("cryptokenep", "Персональное средство электронной подписи \"Криптотокен ЭП\"", Protocol.MSKEY_PROTOCOL),
    MSKEY5("mskey5", "СКЗИ \"MS_KEY K\" Исп.5.1.1", Protocol.MSKEY_PROTOCOL),
    MSKEY5_ANGARA("angara", "СКЗИ \"MS_KEY K\" - \"АНГАРА\" Исп.8.1.1", Protocol.MSKEY_PROTOCOL),
    ITOKEN("itoken", "СКЗИ \"iToken\"", Protocol.MSKEY_PROTOCOL),
    TRUSTSCREEN_VERSION_1("trustscreen_1", "Трастскрин версии 1.0", Protocol.MSKEY_PROTOCOL),
    TRUSTSCREEN_VERSION_2("trustscreen_2", "Трастскрин версии 2.0", Protocol.MSKEY_PROTOCOL),
    RUTOKEN_PINPAD("rutoken_pinpad", "\"Рутокен PINPad\"", Protocol.MSKEY_PROTOCOL),
    ANTIFRAUD_TERMINAL("antifraud_terminal", "Антифрод-терминал", Protocol.MSKEY_PROTOCOL);
    
    private String code;
    private String description;
    private Protocol protocol;
    
    private KeyType(String code, String desc, Protocol protocol){
        this.code = code;
        this.description = desc;
        this.protocol = protocol;
    }
    
    public String getCode(){
        return code;
    }
    
    public String getDescription(){
        return description;
    }
    
    public Protocol getProtocol(){
        return protocol;
    }
    
    /**
     * Returns null for an unknown code, so callers must handle a missing protocol.
     */
    public static Protocol protocolByCode(String code){
        KeyType type = findByCode(code);
        return type != null? type.getProtocol() : null;
    }
    
    public static String descriptionByCode(String code) {
        KeyType type = findByCode(code);
        return type != null? type.getDescription() : null;
    }
    
    /**
     * Linear search over the 18 constants; their codes are all distinct, so at most one can match.
     */
    private static KeyType findByCode(String code){
        for (KeyType type : values()) {
            if(type.getCode().equals(code)) return type;
        }
        return null;
    }
}
