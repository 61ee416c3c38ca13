/*
 * Plain holder pairing a name with a BigDecimal amount.
 */
package com.melrinia.ui;

import java.math.BigDecimal;

class NamedValue {
    String name;
    BigDecimal amount;

    NamedValue(String name, BigDecimal amount) {
        this.name = name;
        this.amount = amount;
    }
}
