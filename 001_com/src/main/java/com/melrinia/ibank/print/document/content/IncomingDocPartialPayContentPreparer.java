/*
 * Partial-payment detail preparer for incoming documents. It passes the accepted status and false
 * to the shared base, and leaves the per-document decision to fill details to the export service.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfStatus;

/**
 * Параметры печати для детализации частичной оплаты входящих документов
 */
public class IncomingDocPartialPayContentPreparer extends AbstractPartialPayContentPreparer {

    public IncomingDocPartialPayContentPreparer() {
        super(InfStatus.ST_ACCEPTED, false);
    }

    @Override
    boolean needFillPartialPayInfo(IExportService service, InfExportDocument document) {
        return service.needFillPartialPayInfo(document);
    }
}
