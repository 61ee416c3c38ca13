/*
 * Delivery methods, each pairing a display label with a string code.
 */
package com.melrinia.ui;

public enum DeliveryType {
    POST("Почтой", "2"),
    TELEGRAPH("Телеграфом", "3"),
    QUICKLY("Срочно", "4"),
    URGENTLY("Экстренно", "5");
    private final String label;
    private final String code;

    DeliveryType(String label, String code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Labels match ignoring case, so срочно gives 4. A null or unknown label gives 0.
     */
    public static String codeByLabel(String label) {
        for (DeliveryType item : DeliveryType.values()) {
            if (item.label.equalsIgnoreCase(label))
                return item.code;
        }
        return "0"; //не определено
    }
    
}
