/*
 * Enumerates two channel types, each with a short name, a numeric code and a display label;
 * fromCode maps a stored code back to its constant.
 */
package com.melrinia.ui;

/**
 * Тип канала
 *
 */
enum ChannelType {

    SMS("sms", 0, "SMS"), EMAIL("email", 1, "e-mail");

    private String name;

    private int code;

    private String label;

    private ChannelType(String name, int code, String label) {
        this.name = name;
        this.code = code;
        this.label = label;
    }

    /**
     * Scans the constants in order, so code 1 yields EMAIL, while any code other than 0 or 1
     * throws IllegalArgumentException instead of returning null.
     */
    static ChannelType fromCode(int code) {
        ChannelType result = null;
        for (ChannelType type : values()) {
            if (type.code == code) {
                result = type;
                break;
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("Неизвестный код типа канала: '" + code + "'");
        } else {
            return result;
        }
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
