/*
 * Inquiry print settings built on the currency-monitoring preparer. It names the property that
 * holds the bank acceptance state, and adds four print flags from system properties.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Параметры печати для документов-запросов
 */
public class InquiryBankContentPreparer extends CurrencyMonitoringContentPreparer {

    private static final String DOCUMENTS_INQUIRIES_PRINT_SIGN = "documents.inquiries.print_sign";
    private static final String SYS_PROP_PRINT_DATE_MARK = "documents.inquiries.print_date_mark";
    private static final String SYS_PROP_PRINT_DELIVERY_MARK = "documents.inquiries.delivery_mark";

    @Override
    String getSignStatusProperty() {
        return "documents.inquiry.bank_acceptance_state";
    }

    @Override
    void prepareCustomData(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        // Date and delivery marks are true only for a bank employee whose matching property is
        // enabled, with false as the default. For other users the && skips reading those
        // properties. PRINT_EMPTY_ROW passes "always" as its default.
        boolean clientForBank = service.isBankEmployer();
        parameters.put("PRINT_EMPTY_ROW", service.getSystemProperty("documents.inquiry.print_empty_row", "always"));
        parameters.put("PRINT_SIGN", service.getSystemProperty(DOCUMENTS_INQUIRIES_PRINT_SIGN));
        parameters.put("PRINT_DATE_MARK", clientForBank &&
                service.getBooleanSystemProperty(SYS_PROP_PRINT_DATE_MARK, false));
        parameters.put("PRINT_DELIVERY_MARK", clientForBank &&
                service.getBooleanSystemProperty(SYS_PROP_PRINT_DELIVERY_MARK, false));
    }

}
