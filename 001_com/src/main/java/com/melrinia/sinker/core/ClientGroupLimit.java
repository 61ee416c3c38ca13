/*
 * Pairs an integer limit type with a BigDecimal amount, with no behaviour.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;

public class ClientGroupLimit extends JeevesOrm{
    public int limitType;
    public BigDecimal limitAmount;
}
