/*
 * Enumerates the notification channels, each with a string value, an integer code and a display
 * description. VESTOCHKA has no fixed description and reads it from a system property instead,
 * with a default.
 */
package com.melrinia.sinker.export.notification_statistic;

import serial.CountersException;

import com.melrinia.sinker.dao.SystemProperties;

/**
 * Список доступных типов канала нотификации
 */
public enum ChannelType {
    SMS("sms", 0, "SMS"),
    EMAIL("email", 1, "E-mail"),
    @Deprecated
    ICQ("icq", 2, "ICQ"),
    MOBILE("mobile", 3, "Мобильный Банк"),
    /**
     * The null passed to the constructor is never returned, because this constant overrides
     * getDescription.
     */
    VESTOCHKA("vestochka", 4, null){
        /** Берет описание из SystemProperties */
        @Override
        public final String getDescription(){
            try {
                return SystemProperties.load("online.vestochka.ui_name.ru", "Весточка");
            } catch (CountersException e) {
                // The checked CountersException is wrapped because getDescription declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    };

    private String value;
    private String description;
    private int code;

    ChannelType(String value, int code, String description){
        this.value = value;
        this.code = code;
        this.description = description;
    }

    /**
     * Метод возвращает ChannelType по переданному коду.
     * @param code код канала нотификации
     * @return ChannelType, соответствующий коду или IllegalArgumentException, если подходящего не нашлось.
     */
    public static ChannelType getValueOf(int code){
        // Linear search over all constants; an unknown code throws IllegalArgumentException
        // instead of returning null.
        for(ChannelType ct: values()){
            if (ct.code == code){
                return ct;
            }
        }
        throw new IllegalArgumentException("Неизвестный код типа канала: '"+code+"'");
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public String getDescription(){
        return description;
    }
}
