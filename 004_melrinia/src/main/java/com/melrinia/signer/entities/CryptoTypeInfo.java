/*
 * Description of one crypto provider, as returned by Session.getCryptoTypeInfo for a provider type
 * string: full name, short name and chip type.
 */
package com.melrinia.signer.entities;

/**
 * Информация о СКЗИ.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class CryptoTypeInfo {
    private String fullName;
    private String shortName;
    private String chipType;

    public CryptoTypeInfo() {
    }

    /**
     * Полное наименование СКЗИ.
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Короткое наименование СКЗИ.
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Тип чипа.
     */
    public String getChipType() {
        return chipType;
    }

    @Override
    public String toString() {
        // Unset fields appear as null inside the quotes rather than failing.
        return "CryptoTypeInfo{" +
                "fullName='" + fullName + '\'' +
                ", shortName='" + shortName + '\'' +
                ", chipType='" + chipType + '\'' +
                '}';
    }

}
