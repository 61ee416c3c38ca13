/*
 * Holds one currency rate entry: name, date, ISO code, nominal and the two values cbr and micexr.
 * The @Ref annotation tags it with type currency_rates and scheme TUS_IBANK.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import java.math.BigDecimal;
import java.util.Date;

@Ref(type = "currency_rates", scheme = RefUpdateScheme.TUS_IBANK)
public class Rate extends PlainRef {
    public String currencyName;
    public Date date;
    public String isoCode;
    public int nominal;
    public BigDecimal cbr;
    public BigDecimal micexr;
}
