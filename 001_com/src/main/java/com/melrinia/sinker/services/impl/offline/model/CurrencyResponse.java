package com.melrinia.sinker.services.impl.offline.model;

import com.melrinia.sinker.core.CurrencyInfo;

/**
 * Currency parameters: numeric code, ISO code and name.
 */
public class CurrencyResponse {

    private final String code;
    private final String isoCode;
    private final String name;

    public CurrencyResponse(CurrencyInfo currencyInfo) {
        this.code = currencyInfo.num_code;
        this.isoCode = currencyInfo.iso_code;
        this.name = currencyInfo.name;
    }

    public String getCode() {
        return code;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }
}
