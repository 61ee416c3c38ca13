/*
 * Reads one payment row from a Content record. The owner and document identifiers, status and
 * version are copied as returned, while the number, date, payer name and amount are normalised.
 */
package com.melrinia.sinker.services.impl.report.model;

import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

public class PaymentDetail {
    private final String clientId;
    private final String docId;
    private final String numDoc;
    private final String dateDoc;
    private final String payerName;
    private final String amount;
    private final String status;
    private final String version;

    public PaymentDetail(Content content) {
        clientId = content.get("OWNER_ID");
        docId = content.get("ID");
        // trimToNull strips surrounding whitespace and turns empty or blank text into null, so "
        // 15 " becomes "15" and "   " becomes null; callers need test these four fields only for
        // null.
        numDoc = StringUtils.trimToNull(content.get("NUM_DOC"));
        dateDoc = StringUtils.trimToNull(content.get("DATE_DOC"));
        payerName = StringUtils.trimToNull(content.get("PAYER_NAME"));
        amount = StringUtils.trimToNull(content.get("AMOUNT"));
        status = content.get("ST");
        version = content.get("V");
    }

    public String getClientId() {
        return clientId;
    }

    public String getDocId() {
        return docId;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public String getDateDoc() {
        return dateDoc;
    }

    public String getPayerName() {
        return payerName;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }
}
