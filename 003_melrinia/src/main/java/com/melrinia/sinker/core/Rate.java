package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A currency rate for one date and ISO code, per the given nominal.
 */
public class Rate {
    public Date date;
    public String isoCode;
    public int nominal;
    public BigDecimal cbr;
    public BigDecimal micexr;
}
