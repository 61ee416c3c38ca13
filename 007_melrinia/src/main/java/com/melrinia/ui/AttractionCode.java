/*
 * Maps attraction-term codes to fixed Russian and English descriptions, and finds a code from
 * either description. Each constant carries a code string and two display texts, and
 * fromDescription is the only lookup.
 */
package com.melrinia.ui;

public enum AttractionCode {
    // Код, русское описание, английское описание
    ATTRACTION_CODE_0("0", "0 - до 30 дней", "0 - up to 30 days"),
    ATTRACTION_CODE_1("1", "1 - от 31 до 90 дней", "1 - from 31 till 90 days"),
    ATTRACTION_CODE_2("2", "2 - от 91 до 180 дней", "2 - from 91 till 180 days"),
    ATTRACTION_CODE_3("3", "3 - от 181 дня до 1 года", "3 - from 181 day till 1 year"),
    ATTRACTION_CODE_4("4", "4 - от 1 года до 3 лет", "4 - from 1 till 3 years"),
    ATTRACTION_CODE_6("6", "6 - до востребования", "6 - on demand"),
    ATTRACTION_CODE_7("7", "7 - от 3 лет до 5 лет", "7 - from 3 till 5 years"),
    ATTRACTION_CODE_8("8", "8 - от 5 лет до 10 лет", "8 - from 5 till 10 years"),
    ATTRACTION_CODE_9("9", "9 - свыше 10 лет", "9 - over 10 years"),
    ;

    private final String code;
    private final String russianDescription;
    private final String englishDescription;

    AttractionCode(String code, String russianDescription, String englishDescription) {
        this.code = code;
        this.russianDescription = russianDescription;
        this.englishDescription = englishDescription;
    }

    /**
     * Scans the constants in declaration order and compares the input, ignoring case, with both
     * descriptions, so "6 - ON DEMAND" returns "6". A null or unmatched description finds no
     * constant and throws IllegalArgumentException.
     */
    public static String fromDescription(String description) {
        for (AttractionCode code : values()) {
            if (code.russianDescription.equalsIgnoreCase(description) ||
                    code.englishDescription.equalsIgnoreCase(description)) {
                return code.code;
            }
        }
        throw new IllegalArgumentException("Неизвестное описание кода срока привлечения: " + description);
    }
}
