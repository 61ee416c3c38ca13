/*
 * Builds an extended copy of the EARN_LST rows for printing, adding a currency code to each row,
 * and stores the list as EARN_LST_EXT.
 */
package com.melrinia.ibank.print.document.content.bbin;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class BBinInquiryRubEarningsContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument dataDocument, Map<String, Object> params) {
        params.put("EARN_LST_EXT", dataDocument.getList("EARN_LST").toList().stream()
                .map(row -> {
                    // Each row is copied into a new HashMap before the put, so the rows held by
                    // the document stay unchanged. The copy keeps all original keys and gains
                    // CONTR_AMOUNT_CURRENCY_CODE, which Util.getCurrencyCode resolves from
                    // CONTR_AMOUNT_CURRENCY.
                    Map<String, Object> newRow = new HashMap<>(row);
                    newRow.put("CONTR_AMOUNT_CURRENCY_CODE", Util.getCurrencyCode(exportService, (String) row.get("CONTR_AMOUNT_CURRENCY")));
                    return newRow;
                })
                .collect(Collectors.toList())
        );
    }
}
