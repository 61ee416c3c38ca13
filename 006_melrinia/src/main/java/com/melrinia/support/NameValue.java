package com.melrinia.support;

/**
 * Пара из наименования и значения
 */
public class NameValue {

    /**
     * Neither field is checked, so null is accepted and returned unchanged.
     */
    private final String name;

    private final String value;

    /**
     * Конструктор
     *
     * @param name
     *            - наименование
     * @param value
     *            - значение
     */
    public NameValue(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

}
