/*
 * Reference entry for type currency_rates under TUS_IBANK; PlainRef reads its plain fields: date,
 * ISO code, nominal, two BigDecimal rates and a currency name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Rate - курс иностранной валюты
 */
@Ref(type = "currency_rates", scheme = RefUpdateScheme.TUS_IBANK)
public class Rate extends PlainRef {
    public Date date;
    public String isoCode;
    public int nominal;
    public BigDecimal cbr;
    public BigDecimal micexr;

    public String currencyName;

} //Rate
