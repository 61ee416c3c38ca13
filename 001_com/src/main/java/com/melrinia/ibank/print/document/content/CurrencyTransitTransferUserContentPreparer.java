package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Prepares a transit-transfer print: an optional single LIST row of legacy currency-control
 * fields, and the sale, transfer and notification amounts in words, each from its own sum and
 * currency fields. Recall printing adds only the notification amount, under a key with SALE in its
 * name, taken from the parameters map.
 */
public class CurrencyTransitTransferUserContentPreparer implements IUserDataContentPreparer {

    /**
     * Legacy fields; any non-null one causes the LIST row to be built.
     */
    private static final List<String> OLD_CURM_FIELDS = Arrays.asList("UNC", "CO_CODE", "CONTRACT_NUM", "CONTRACT_DATE", "DOC_PROV_TYPE");

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        if (OLD_CURM_FIELDS.stream().anyMatch(f -> document.get(f) != null)) {
            // Only non-null fields are kept, because Collectors.toMap rejects null values. The row
            // keeps the source field names, and CO_AMOUNT is added from NOTIFICATION_SUM whether
            // or not that sum is set.
            Map<String, Object> row = OLD_CURM_FIELDS.stream()
                    .filter(f -> document.get(f) != null)
                    .collect(Collectors.toMap(f -> f, document::get));
            row.put("CO_AMOUNT", document.get("NOTIFICATION_SUM"));
            parameters.put("LIST", Collections.singletonList(row));
        }
        // These three amounts are put whether or not a legacy row was built.
        parameters.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("SALE_SUM"),
                (String) document.get("SALE_CURRENCY"),
                true));
        parameters.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("TRANSFER_SUM"),
                (String) document.get("TRANSFER_CURRENCY"),
                true));
        parameters.put("VERBAL_NOTIFICATION_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("NOTIFICATION_SUM"),
                (String) document.get("NOTIFICATION_CURRENCY"),
                true));
    }

    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_NOTIFICATION_SALE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(service,
                (BigDecimal) parameters.get("NOTIFICATION_SUM"),
                (String) parameters.get("NOTIFICATION_CURRENCY"),
                true));
    }
}
