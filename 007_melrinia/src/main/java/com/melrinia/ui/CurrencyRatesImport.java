/*
 * Loads the list of currency rates for one date and reshapes the loader's output for the
 * ReportExporter base class. prepareParams must run before createProperties, because it parses and
 * stores the date that createProperties formats back into the DATE property. toDataMap turns the
 * header's DATE string into a Date under RATES_DATE, and toDataList turns each rate record into a
 * map with renamed keys.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.sinker.RatesLoader;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class CurrencyRatesImport extends ReportExporter {
    private static final String CURRENCY_RATES = "currency_rates";
    private static final String DATE_KEY = "date";

    /**
     * Set by prepareParams; null until then.
     */
    private Date ratesDate;

    CurrencyRatesImport() {
        super(new RatesLoader(), CURRENCY_RATES);
    }

    @Override
    protected void prepareParams(Map params) {
        // A missing date fails immediately, and an unparsable one fails with the ParseException as
        // its cause.
        String date = (String) params.get(DATE_KEY);
        if (date == null) {
            throw new RuntimeException(
                "Отсутствует дата, на которую нужно получить список курсов валют");
        }
        try {
            ratesDate = DateUtils.getDateFormat().parse(date);
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат даты", e);
        }
    }

    @Override
    protected Properties createProperties() {
        Properties properties = new Properties();
        // Parsing and then re-formatting with the same DateUtils format sends the date in that
        // format's form.
        properties.put("DATE", DateUtils.getDateFormat().format(ratesDate));
        return properties;
    }

    @Override
    protected Map toDataMap(ObjectContent map) {
        Map result = new HashMap();
        try {
            String dateStr = (String) map.get("DATE");
            Date date = DateUtils.getDateFormat().parse(dateStr);
            result.put("RATES_DATE", date);
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат даты курсов валют", e);
        }
        return result;
    }

    @Override
    protected List toDataList(Iterator iterator) {
        List result = new ArrayList();
        while (iterator.hasNext()) {
            ObjectContent sourceMap = (ObjectContent) iterator.next();
            Map targetMap = new HashMap();
            targetMap.put("CUR_NAME", sourceMap.get("N"));
            targetMap.put("CUR_CODE", sourceMap.get("C"));
            targetMap.put("CBR_RATE", parseRate((String) sourceMap.get("CBR")));
            targetMap.put("MMVB_RATE", parseRate((String) sourceMap.get("MICEXR")));
            // Rates may be blank, but Q must be a parsable integer, or Integer.parseInt throws
            // NumberFormatException.
            targetMap.put("NOMINAL", Integer.parseInt((String) sourceMap.get("Q")));
            result.add(targetMap);
        }
        return result;
    }

    /**
     * Rates for which isNotEmpty is false become null instead of reaching the BigDecimal
     * constructor, so "" gives null and "74.25" gives 74.25.
     */
    private BigDecimal parseRate(String rate) {
        return StringUtils.isNotEmpty(rate) ? new BigDecimal(rate) : null;
    }
}
