/*
 * Checks whether a document number is already used by another stored document of the same type,
 * and maps counters to bounded document numbers. isDocUnique reads the number from the content
 * and, for payments, adds payer account and BIC filters when a client property enables them. It
 * then builds a NumDocMatcher on the number field's index and queries the DAO over a date range.
 * The status filter, chosen by getStates, leaves out deleted states.
 */
package com.melrinia.sinker.util;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.jeeves.IMatcher;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EnumeratedDocumentCreatorUtils {

    /**
     * Built once at class load: the integer codes of every Status except the two deleted ones.
     */
    private static final Integer[] STATUSES_WITHOUT_DELETE = Arrays.stream(Status.values())
        .filter(status -> status != Status.DELETED_AFTER_REJECT && status != Status.DELETED)
        .map(Status::intValue)
        .toArray(Integer[]::new);

    /**
     * For bargain confirmations, delivered-to-client and archived documents are also left out of
     * the uniqueness search.
     */
    private static final Integer[] STATUSES_BARGAIN_CONFIRMATION = Arrays.stream(Status.values())
        .filter(status -> {
            return status != Status.DELETED_AFTER_REJECT
                && status != Status.DELETED
                && status != Status.DELIVERED_TO_CLIENT
                && status != Status.ARCHIVED;
        })
        .map(Status::intValue)
        .toArray(Integer[]::new);

    private EnumeratedDocumentCreatorUtils(){};

    /**
     * Проверяет уникальность номера документа того же вида, что был передан в контенте:
     *   - для платёжных поручений при включённой настройке num_doc.acc_dependent - уникальность обеспечивается
     *   по набору [NUM_DOC, PAYER_ACCOUNT, PAYER_BANK_BIC (БИК банка плательщика)].
     *   - для остальных - [NUM_DOC].
     *
     * @return true, если документ с такими параметрами уникален
     */
    public static boolean isDocUnique(IJeevesDao dao, TypedContent content, Date beginDate, Date endDate, Long oid)
      throws CountersException
    {
        String docNum = content.get("NUM_DOC");
        // A document without a number is treated as unique.
        if (docNum == null)
            return true;

        String docType = content.getType();
        // substring(4) drops the "doc/" prefix, so "doc/payment" reads
        // documents.payment.num_doc.acc_dependent; only the exact string "true" turns the setting
        // on.
        boolean isAccDependent = "true".equals(dao.getClientProperty("documents." + docType.substring(4)
            + ".num_doc.acc_dependent"));

        String accountCode = null;
        String bic = null;
        // Account and BIC stay null for other types, or when the property is off.
        if (isAccDependent && "doc/payment".equals(docType)) {
            accountCode = content.get("PAYER_ACCOUNT");
            bic = content.get("PAYER_BANK_BIC");
        }

        NumDocMatcher numDocMatcher = null;
        ContentMeta docDef = ContentConverter.getDocDef(content.getType());
        MetaSectionField numberSfield = docDef.getMetaSectionField("NUMBER");
        // When there is no NUMBER section field, null is passed in place of a matcher.
        if (numberSfield != null) {
            ContentField cf = docDef.getField(numberSfield.getFieldName());
            int fieldIdx = cf.getId();
            numDocMatcher = new NumDocMatcher(docNum, fieldIdx);
        }

        List<PersistentDocument> docs = dao.listPersistentDocument(
            docType, getStates(docType), beginDate, endDate, accountCode, bic, numDocMatcher);

        // For a new document with no oid, any match means a duplicate.
        if (oid == null) {
            return docs.isEmpty();
        }

        for (PersistentDocument doc : docs) {

            // A match with a different oid breaks uniqueness, except for types starting with
            // doc/transactions, which always come out unique.
            if (! doc.oid.equals(oid) && ! docType.startsWith("doc/transactions")) {
                return false;
            }
        }

        return true;
    }

    public static long getDocumentNumber(long docNum, String docType, int numDocLength) throws SinkerException {
        if ("doc/payment".equals(docType)) {
            try {
                // For payments, the configured length (default 6) replaces the argument; a load
                // failure is logged and rethrown as a SinkerException with code 4.
                numDocLength = SystemProperties.loadInt("documents.payment.num_doc.length", 6);
            } catch (CountersException e) {
                Handler.writeLog("DocumentCreator: loadSystemProperties", e);
                throw new SinkerException(4,
                                          Messages.get("CanNotCreateDocument"), e);
            }
        }
        // Maps into 1..10^n-1: with n = 6 the modulus is 999999, so 999999 becomes 1 and 1000000
        // becomes 2.
        return docNum % ((long) Math.pow(10, numDocLength) - 1) + 1;
    }

    private static Integer[] getStates(String docType) {
        if ("doc/bargain_confirmation".equals(docType)) {
            return STATUSES_BARGAIN_CONFIRMATION;
        }

        return STATUSES_WITHOUT_DELETE;
    }

    static class NumDocMatcher implements IMatcher {
        private String docNum;
        private int numFieldIdx;

        NumDocMatcher(String docNum, int numFieldIdx) {
            this.docNum = docNum;
            this.numFieldIdx = numFieldIdx;
        }

        public boolean match(Object obj) {
            // Each candidate is a row of field values. An index past the end of the row is a
            // non-match, and values compare through String.valueOf, so a null field compares as
            // "null".
            Object[] fieldValues = (Object[]) obj;
            if (numFieldIdx < fieldValues.length) {
                if (docNum.equals(String.valueOf(fieldValues[numFieldIdx])))
                    return true;
            }
            return false;
        }
    }
}
