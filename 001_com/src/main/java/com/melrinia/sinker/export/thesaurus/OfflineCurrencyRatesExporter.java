/*
 * Exports the currency_rates reference for one date through the base class's getJasperPrints.
 * parseRequest stores the date, getProperties asks for the rows whose column 1 equals that date
 * sorted by column 0, each row gets named print fields copied from numbered columns, and the date
 * is added to the header. parseRequest must run before the other steps, which read the stored
 * date.
 */
package com.melrinia.sinker.export.thesaurus;

import com.melrinia.pc_banking.engine.ReferenceContentsLoader;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Thesaurus: currency_rates
 */
class OfflineCurrencyRatesExporter extends AbstractOfflineThesaurusExporter {

    private static final String CURRENCY_RATES = "currency_rates";
    private static final String DATE = "date";

    private Date date;

    OfflineCurrencyRatesExporter() {
        // CURRENCY_RATES is used both as the thesaurus type, giving report jr_currency_rates, and
        // inside the SID below.
        super("GET_THESAURUS", CURRENCY_RATES, new ReferenceContentsLoader(true));
    }

    @Override
    protected void parseRequest(Map<String, String> params) {
        String dateStr;
        if ((dateStr = params.get(DATE)) == null) {
            throw new RuntimeException("Отсутствует дата, на которую нужно получить список курсов валют");
        } else {
            try {
                date = DateUtils.getSDF().parse(dateStr);
            } catch (ParseException e) {
                throw new RuntimeException("Неверный формат даты", e);
            }
        }
    }

    @Override
    protected Properties getProperties() {
        Properties properties = new Properties();

        // SID becomes "1.currency_rates"; the query text uses DateUtils.formatDate, not the getSDF
        // formatter that parsed the input.
        properties.put("SID", "1." + CURRENCY_RATES);
        properties.put("SORTING_FIELDS", "+0;");
        properties.put("QUERY", "[1]=='" + DateUtils.formatDate(date) + "'");

        return properties;
    }

    @Override
    protected Map<String, Object> getAdditionalFields(Map header) {
        // Stored as a Date; the base flow passes the header through putParameters, so it reaches
        // the report as parameter RATES_DATE.
        header.put("RATES_DATE", date);
        return header;
    }

    @Override
    protected List<Map<String, ?>> prepareThesaurusForPrint(Iterator items) {
        List<Map<String, ?>> preparedItems = new ArrayList<Map<String, ?>>();
        while (items.hasNext()) {
            // Columns 5, 0, 2 and 4 are copied to CUR_NAME, CUR_CODE, CBR_RATE and NOMINAL; column
            // 4 must be integer text, "1" gives 1, anything non-numeric throws
            // NumberFormatException.
            Map<String, Object> item = (Map<String, Object>) items.next();
            // Перенос полей справочника в поля печатной формы
            item.put("CUR_NAME", item.get("5"));
            item.put("CUR_CODE", item.get("0"));
            item.put("CBR_RATE", getRate((String) item.get("2")));
            item.put("NOMINAL", Integer.parseInt((String) item.get("4")));
            preparedItems.add(item);
        }
        return preparedItems;
    }

    /**
     * Empty or null text yields null rather than an exception: "" gives null, "92.5" gives 92.5.
     */
    private BigDecimal getRate(String textRate) {
        if (StringUtils.isNotEmpty(textRate)) {
            return new BigDecimal(textRate);
        }
        return null;
    }
}
