/*
 * Fills a print form's content map with stamp data: whether the bank stamp is printed, the stamp
 * status and date, the signer or rejecting subject, the bank's name, code and correspondent
 * account, and the signature check result. The document's state code drives all of it. The two
 * status lists decide whether stamping happens at all. prepareContent takes a per-type date from
 * the document history, replaces it for executed or rejected states, and then looks up the bank
 * details as of that final date. The public static date helpers share one fallback chain of
 * history lookups.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.HistoryUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.text.Transliterator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unchecked")
public class StampsContentPreparer implements IBankDataContentPreparer {
    /**
     * States that turn on the bank stamp (PRINT_STAMP). Every entry here also appears in the list
     * below, so isNeededToPrepare returns the same result as the second check alone.
     */
    private static final List<InfStatus> BANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
        InfStatus.ST_DELIVERED_TO_CLIENT,
        InfStatus.ST_SUSPECT,
        InfStatus.ST_EXECUTED,
        InfStatus.ST_READY,
        InfStatus.ST_ON_EXECUTE,
        InfStatus.ST_ACCEPTED,
        InfStatus.ST_REJECTED,
        InfStatus.ST_IN_CATALOG,
        InfStatus.ST_STATUS_1001,
        InfStatus.ST_STATUS_1002,
        InfStatus.ST_DELETED_AFTER_REJECT);

    /**
     * Wider set of states for which the content is prepared at all; it adds the scheduled and
     * archived states, which get INFO, dates and bank data but no PRINT_STAMP.
     */
    private static final List<InfStatus> IBANK_STAMP_ALLOWED_DOC_STATUSES = Arrays.asList(
        InfStatus.ST_DELIVERED_TO_CLIENT,
        InfStatus.ST_SUSPECT,
        InfStatus.ST_EXECUTED,
        InfStatus.ST_READY,
        InfStatus.ST_ON_EXECUTE,
        InfStatus.ST_ACCEPTED,
        InfStatus.ST_REJECTED,
        InfStatus.ST_IN_CATALOG,
        InfStatus.ST_SCHEDULED,
        InfStatus.ST_SCHEDULED_CANCELED,
        InfStatus.ST_SCHEDULED_EXECUTED,
        InfStatus.ST_STATUS_1001,
        InfStatus.ST_STATUS_1002,
        InfStatus.ST_ARCHIVED,
        InfStatus.ST_DELETED_AFTER_REJECT);
    /**
     * Status arrays handed to the history lookup in getIBankSystemDate; the non-payment path uses
     * READY only, and payments use one of the other two, depending on a system property.
     */
    private static final InfStatus[] READY_RECEIPT_STATUS = new InfStatus[] { InfStatus.ST_READY };
    private static final InfStatus[] ACCEPTED_RECEIPT_STATUS = new InfStatus[] { InfStatus.ST_ACCEPTED };
    private static final InfStatus[] RECEIPT_STATUSES = new InfStatus[] { InfStatus.ST_READY, InfStatus.ST_SUSPECT };

    /**
     * Returned as owner info for certificate cloud orders whose last acting subject is not a bank
     * employee.
     */
    private static final String AUTO_EXECUTED = "Документ исполнен автоматически";

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        final InfStatus stateCode = document.getStateCode();
        return isBankStampAllowed(stateCode) || isIBankStampAllowed(stateCode);
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> content) {
        final InfStatus stateCode = document.getStateCode();
        final String docType = document.getType();

        if (isBankStampAllowed(stateCode)) {  // печатаем штампы Банка
            content.put("PRINT_STAMP", "true");
            // Incoming payment requests and encashed contracts get the extra payer-bank stamp, but
            // only when the bank stamp itself is allowed.
            if (docType.equals("doc/incoming_payment_request")
                || docType.equals("doc/incoming_encashed_contract")) {
                // доп. штамп для входящих на оплату требований и поручений
                content.put("IS_PAYER_BANK_STAMP", "true");
            }
        }

        content.put("INFO", "true");
        content.put("CURRENT_TIME", TimeFormater.format(service.getCurrentTime()));
        // Owner info is filled only for these four states; rejected states set the same key
        // further down from the rejection record instead.
        if (InfStatus.oneOf(stateCode, InfStatus.ST_ON_EXECUTE, InfStatus.ST_ACCEPTED, InfStatus.ST_EXECUTED, InfStatus.ST_DELIVERED_TO_CLIENT)) {
            final String ownerKeyInf = getOwnerKeyInf(service, document);
            content.put("OWNER_KEY_INF", localizeOwnerKeyInf(service, docType, ownerKeyInf));
        }

        Date iBankSystemDate = getDocumentIBankSystemDate(service, document);
        if (iBankSystemDate != null) {
            content.put("iBANK_SYSTEM_DATE", TimeFormater.format(iBankSystemDate));
        }

        InfHistory history = document.getHistory();

        // The default is ACCEPTED dated by the system date; the state checks below are mutually
        // exclusive, so at most one overrides it. For example, ST_READY stays ACCEPTED with the
        // system date, while ST_DELIVERED_TO_CLIENT becomes SENT but keeps the system date.
        StampStatus stampStatus = StampStatus.ACCEPTED;
        Date date = iBankSystemDate;

        if (InfStatus.ST_EXECUTED == stateCode) {
            stampStatus = StampStatus.EXECUTED;
            date = HistoryUtils.getExecutedDate(document, service);
        }

        if (InfStatus.ST_REJECTED == stateCode || InfStatus.ST_DELETED_AFTER_REJECT == stateCode) {
            stampStatus = StampStatus.REJECTED;
            // For both rejected states, the date and the subject come from the history record of
            // the change to ST_REJECTED.
            InfHistoryRecord record = history.getStateChangeRecord(InfStatus.ST_REJECTED);
            date = record.getActionTime();
            final String rejectedSubjectName = record.getSubjectName();
            content.put("OWNER_KEY_INF", localizeOwnerKeyInf(service, docType, rejectedSubjectName));
        }
        if (InfStatus.ST_DELIVERED_TO_CLIENT == stateCode) {
            stampStatus = StampStatus.SENT;
        }

        content.put("STAMP_STATUS", stampStatus);
        if (date != null) {
            content.put("STAMP_DATE", DateExportUtils.formatDate(date));
        }
        // The stamp date, which may be null, selects which historical bank details apply.
        putBankInfo(service, document, content, date);

        content.put("CHECK_SIGNS_RES", service.getSignStatusDescription(document));
    }

    private void putBankInfo(IExportService service, InfExportDocument document, Map<String, Object> content, Date date) {
        String bankName = null;
        String bankBic = null;
        String bankAcc = null;
        // Bank details valid at the given date come first; reference data for the document is the
        // fallback.
        InfBank bank = service.getBankInfoFromHistory(date, document.getBranchId());
        if (bank == null) {
            bank = service.getBankInfoFromRef(document);
        }
        if (bank != null) {
            final String type = document.getType();
            // A localized form printed in US locale uses the English bank name and SWIFT code in
            // place of the local name and BIC; the correspondent account is the same either way.
            if (Util.isFormLocalized(type) && Locale.US.equals(service.getPrintLocale())) {
                bankName = bank.getEngName();
                bankBic = bank.getSwift();
            } else {
                bankName = bank.getName();
                bankBic = bank.getBic();
            }
            bankAcc = bank.getBillCorr();
        }
        // All three keys are always put, with null values when no bank was found.
        content.put("BANK_NAME", bankName);
        content.put("BANK_BIC", bankBic);
        content.put("BANK_ACC", bankAcc);
    }

    private Date getDocumentIBankSystemDate(IExportService service, InfExportDocument document) {
        InfHistory history = document.getHistory();
        // Each document type has its own source for the date. Enclosures read DATE_DOC. Payments
        // use the configurable receipt statuses. Incoming documents take the first state found in
        // the listed priority order. Mobile orders use the record of their current state.
        // budget_order_cl uses its FOR_ACCEPTANCE record or null. Every other type uses the
        // READY-based fallback chain.
        switch (document.getType()) {
            case "doc/enclosure":
                return (Date) document.get("DATE_DOC");
            case "doc/payment":
                return getPaymentIBankSystemDate(service, history);
            case "doc/incoming_payment_request":
                return getIncomingDocumentBankDate(history,
                    InfStatus.ST_FOR_ACCEPTANCE,
                    InfStatus.ST_ACCEPTED,
                    InfStatus.ST_IN_CATALOG,
                    InfStatus.ST_EXECUTED);
            case "doc/incoming_encashed_contract":
                return getIncomingDocumentBankDate(history, InfStatus.ST_ACCEPTED, InfStatus.ST_IN_CATALOG, InfStatus.ST_EXECUTED);
            case "doc/mobile_create_order":
            case "doc/mobile_block_order":
                InfStatus status = document.getStateCode();
                return history.getStateChangeRecord(status).getActionTime();
            case "doc/budget_order_cl":
                InfHistoryRecord forAcceptanceRecord = history.getStateChangeRecord(InfStatus.ST_FOR_ACCEPTANCE);
                return forAcceptanceRecord == null
                    ? null
                    : forAcceptanceRecord.getActionTime();
            default:
                return getIBankSystemDate(service, history);
        }
    }

    private String getOwnerKeyInf(IExportService service, InfExportDocument document) {
        InfHistory history = document.getHistory();

        final List<InfHistoryRecord> recordList = history.getRecordList();
        // A document with no history records gets an empty owner string.
        if (recordList.isEmpty()) {
            return "";
        }

        InfHistoryRecord record;

        // последняя запись истории с кодом действия, отличным от 33
        for (int i = recordList.size(); ; ) {
            // Walks backwards from the last record and stops at the first one whose action code is
            // not 33; for codes [10, 20, 33, 33] it stops at the record with code 20.
            --i;
            record = recordList.get(i);
            if (record.getActionCode() != 33) {
                break;
            }
        }

        if ("doc/certificate_cloud_es_order".equals(document.getType())
            && !service.isBankEmployer(record.getSubjectType())) {
            return AUTO_EXECUTED;
        }

        final String subjectName = record.getSubjectName();
        // A missing subject name becomes an empty string, so the content value is never null on
        // this path.
        return subjectName == null ? "" : subjectName;
    }

    private String localizeOwnerKeyInf(IExportService service, String docType, String ownerKeyInf) {
        // Transliteration happens under the same localized-form and US-locale condition used for
        // the bank fields.
        if (Util.isFormLocalized(docType) && Locale.US.equals(service.getPrintLocale())) {
            return Transliterator.transliterateByIcao9303(ownerKeyInf);
        }
        return ownerKeyInf;
    }


    private static boolean isBankStampAllowed(InfStatus stateCode) {
        return BANK_STAMP_ALLOWED_DOC_STATUSES.contains(stateCode);
    }

    private static boolean isIBankStampAllowed(InfStatus stateCode) {
        return IBANK_STAMP_ALLOWED_DOC_STATUSES.contains(stateCode);
    }

    /**
     * Tries the receipt statuses first, then DELIVERED_TO_CLIENT, SUSPECT and SCHEDULED in that
     * order, returning the action time of the first record found, or null if none exists.
     */
    private static Date getIBankSystemDate(IExportService service, InfHistory history, boolean applySettings) {
        InfHistoryRecord record = history.getStateChangeRecord(applySettings
            ? getReceiptStatuses(service)
            : READY_RECEIPT_STATUS);
        if (record == null) {
            record = history.getStateChangeRecord(InfStatus.ST_DELIVERED_TO_CLIENT);
        }
        if (record == null) {
            record = history.getStateChangeRecord(InfStatus.ST_SUSPECT);
        }
        if (record == null) {
            record = history.getStateChangeRecord(InfStatus.ST_SCHEDULED);
        }
        return record == null
            ? null
            : record.getActionTime();
    }

    public static Date getPaymentIBankSystemDate(IExportService service, InfHistory history) {
        return getIBankSystemDate(service, history, true);
    }

    public static Date getIBankSystemDate(IExportService service, InfHistory history) {
        return getIBankSystemDate(service, history, false);
    }

    /**
     * The varargs order is the priority order; with no statuses, or no matching record, the result
     * is null.
     */
    public static Date getIncomingDocumentBankDate(InfHistory history, InfStatus... statuses) {
        for (InfStatus status : statuses) {
            InfHistoryRecord record = history.getStateChangeRecord(status);
            if (record != null) {
                return record.getActionTime();
            }
        }
        return null;
    }

    private static InfStatus[] getReceiptStatuses(IExportService service) {
        // The property is compared case-insensitively, so "accepted" also selects ACCEPTED. An
        // absent or different value falls back to READY and SUSPECT.
        if ("ACCEPTED".equalsIgnoreCase(service.getSystemProperty("documents.payment.print_form.receipt_date_status"))) {
            return ACCEPTED_RECEIPT_STATUS;
        }
        return RECEIPT_STATUSES;
    }
}
