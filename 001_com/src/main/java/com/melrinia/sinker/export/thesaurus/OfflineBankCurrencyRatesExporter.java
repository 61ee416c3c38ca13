/*
 * Prints one bank branch's currency rates for a single date. parseRequest reads branchId and date
 * from the params into fields. getProperties turns those fields into the request for the handler,
 * and the rows of the list response are remapped to print fields. The header is given the bank
 * name and a parsed date. Unlike the base flow, getJasperPrints here hands the header to a
 * ReportDataSource together with the rows instead of putting it into report parameters.
 * parseRequest must run first, because every later step reads the fields it sets.
 */
package com.melrinia.sinker.export.thesaurus;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.datasource.ReportDataSource;
import com.melrinia.pc_banking.engine.GetBankCrossRatesInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Thesaurus: bank_currency_rates
 */
class OfflineBankCurrencyRatesExporter extends AbstractOfflineThesaurusExporter {

    /**
     * Keys looked up in the params map given to parseRequest.
     */
    private static final String BRANCH_ID = "branchId";
    private static final String DATE = "date";

    /**
     * Set by parseRequest and read by getProperties and getAdditionalFields during the same
     * getJasperPrints call.
     */
    private long branchId;
    private Date date;

    /**
     * The thesaurus type bank_currency_rates also becomes the report name jr_bank_currency_rates
     * and the entity name given to JasperPrintFiller.
     */
    protected OfflineBankCurrencyRatesExporter() {
        super("GET_BANK_RATES", "bank_currency_rates", new GetBankCrossRatesInfo());
    }

    @Override
    protected void parseRequest(Map<String, String> params) {
        String branchIdStr;
        // A missing branchId and a non-numeric one such as "12a" both end in RuntimeException; the
        // NumberFormatException is kept as the cause.
        if ((branchIdStr = params.get(BRANCH_ID)) == null) {
            throw new RuntimeException("Отсутствует идентификатор филиала банка");
        } else {
            try {
                branchId = Long.parseLong(branchIdStr);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Некорректный формат идентификатора филиала банка", e);
            }
        }

        String dateStr;
        if ((dateStr = params.get(DATE)) == null) {
            throw new RuntimeException("Отсутствует дата, для которой нужно экспортировать список курсов валют");
        } else {
            try {
                // The text must match the DateUtils.getSDF pattern, and getProperties formats with
                // that same formatter, so the request carries the date in that pattern.
                date = DateUtils.getSDF().parse(dateStr);
            } catch (ParseException e) {
                throw new RuntimeException("Неверный формат даты", e);
            }
        }
    }

    @Override
    protected Properties getProperties() {
        Properties properties = new Properties();

        // Every request property is a string here: the date is formatted back and branchId becomes
        // its decimal text.
        properties.put("DATE", DateUtils.getSDF().format(date));
        properties.put("BRANCH_ID", String.valueOf(branchId));

        return properties;
    }

    @Override
    protected Map<String, Object> getAdditionalFields(Map header) {
        // The header map from the response is changed in place and returned; the bank is looked up
        // through the static ibank DAO with branchId as text.
        header.put("BANK_NAME", Handler.getIbankDao().findExistBankBic(String.valueOf(branchId)).name);
        try {
            // DATE arrives as a string and is replaced by a Date, so after this call the header
            // holds a different value type under the same key.
            header.put("DATE", DateUtils.getSDF().parse((String) header.get("DATE")));
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат даты курсов валют", e);
        }
        return header;
    }

    @Override
    protected List<Map<String, ?>> prepareThesaurusForPrint(Iterator items) {
        List<Map<String, ?>> preparedItems = new ArrayList<Map<String, ?>>();
        while (items.hasNext()) {
            // Each row is changed in place and keeps its original keys next to the new ones; for
            // CF "A" and CT "B", CURR_CODES is "A / B".
            Map<String, Object> item = (Map<String, Object>) items.next();
            // пара кодов валют
            item.put("CURR_CODES", item.get("CF") + " / " + item.get("CT"));
            item.put("CURR_NAMES", item.get("C"));
            item.put("NOMINALS", item.get("N"));
            // R must be numeric text, for example "74.50" gives a BigDecimal of 74.50; null or
            // non-numeric text throws.
            item.put("RATE", new BigDecimal((String) item.get("R")));
            preparedItems.add(item);
        }
        return preparedItems;
    }

    /**
     * Заголовок ответа передаётся в источник данных, а не в параметры печатной формы
     */
    @Override
    public JasperPrint getJasperPrints(IJeevesDao clientDao, IJeevesDao ibankDao, Map<String, String> params, ExporterType exporterType)
            throws Exception {

        // Парсим параметры запроса на неообходимые поля
        parseRequest(params);

        // Same request-building steps as the base class: the DAOs travel inside the request
        // properties under $-prefixed keys.
        Properties properties = getProperties();
        properties.put("$client_dao", clientDao);
        properties.put("$ibank_dao", ibankDao);

        Request request = new Request(null, uid, properties, null);

        ListResponse listResponse = (ListResponse) handler.invoke(request).getData();

        // No putParameters call here: the prepared header is the third argument of
        // ReportDataSource, next to the row iterator.
        return new JasperPrintFiller(clientDao, thesaurusType, exporterType)
                .fillJasperPrint("jr_" + thesaurusType,
                        new ReportDataSource(null,
                                prepareThesaurusForPrint(listResponse.getContent().iterator()).iterator(),
                                getAdditionalFields(listResponse.getHeader())));
    }
}
