package com.melrinia.imp.core.content;

import java.io.Serializable;

/**
 * Валюта из справочника: наименование и буквенный код.
 */
public class InfCurrency implements Serializable {
    private final String name;
    private final String currency;

    public InfCurrency(String name, String currency) {
        this.name = name;
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }
}
