/*
 * Supplies the bank currency rates report to ReportExporter. prepareParams parses a branch id and
 * a date from string parameters into fields. createProperties hands both back as strings for the
 * BankCrossRatesLoader passed to the superclass. toDataMap and toDataList turn loaded
 * ObjectContent records into a header map and a list of row maps. createProperties and toDataMap
 * read the fields, so prepareParams must have run first on the same instance.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.sinker.BankCrossRatesLoader;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class BankCurrencyRatesQuery extends ReportExporter {
    private static final String BRANCH_ID_KEY = "branchId";
    private static final String DATE_KEY = "date";
    private long branchId;
    private Date date;

    protected BankCurrencyRatesQuery() {
        super(new BankCrossRatesLoader(), "bank_currency_rates");
    }

    /**
     * A missing or non-numeric branch id, or a missing or unparsable date, stops with a
     * RuntimeException, which wraps the parse error where there is one.
     */
    @Override
    protected void prepareParams(Map params) {
        String branchIdStr = (String) params.get(BRANCH_ID_KEY);
        if (branchIdStr == null)
            throw new RuntimeException("Отсутствует идентификатор филиала банка");
        try {
            branchId = Long.parseLong(branchIdStr);
        } catch (NumberFormatException nfe) {
            throw new RuntimeException("Некорректный формат идентификатора филиала банка", nfe);
        }
        String dateStr = (String) params.get(DATE_KEY);
        if (dateStr == null)
            throw new RuntimeException("Отсутствует дата, для которой нужно экспортировать список курсов валют");
        try {
            date = DateUtils.getDateFormat().parse(dateStr);
        } catch (ParseException pe) {
            throw new RuntimeException("Неверный формат даты", pe);
        }
    }

    @Override
    protected Properties createProperties() {
        Properties properties = new Properties();
        // The date is formatted with the same DateUtils format that parsed it, so the text passed
        // on is in that format's own form.
        properties.put("DATE", DateUtils.getDateFormat().format(date));
        properties.put("BRANCH_ID", String.valueOf(branchId));
        return properties;
    }

    @Override
    protected Map toDataMap(ObjectContent resourceMap) {
        Map dataMap = new HashMap();

        // The bank name is looked up by the branch id as a string, not by the long value.
        dataMap.put("BANK_NAME", BankDirectory.findBank(String.valueOf(branchId)).name);
        try {
            dataMap.put("DATE", DateUtils.getDateFormat().parse((String) resourceMap.get("DATE")));
        } catch (ParseException pe) {
            throw new RuntimeException("Неверный формат даты курсов валют", pe);
        }
        return dataMap;
    }

    @Override
    protected List toDataList(Iterator iterator) {
        List dataList = new ArrayList();
        while (iterator.hasNext()) {
            ObjectContent resourceMap = (ObjectContent) iterator.next();
            Map dataMap = new HashMap();
            // Joins the two code fields with a slash, so CF "A" and CT "B" give "A / B".
            dataMap.put("CURR_CODES", resourceMap.get("CF") + " / " + resourceMap.get("CT"));
            dataMap.put("CURR_NAMES", resourceMap.get("C"));
            dataMap.put("NOMINALS", resourceMap.get("N"));
            // The rate text becomes a BigDecimal, so a value that isn't a decimal number throws
            // NumberFormatException and aborts the whole list.
            dataMap.put("RATE", new BigDecimal((String) resourceMap.get("R")));
            dataList.add(dataMap);
        }
        return dataList;
    }
}
