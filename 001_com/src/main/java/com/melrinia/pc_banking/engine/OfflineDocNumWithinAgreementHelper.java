/*
 * Numbers deposit-opening documents so that each number is unique within one general agreement
 * rather than across all documents. Both public methods first require the client property named by
 * the constant to be "true". They then collect the NUM_DOC values of every other
 * doc/investment_open document that belongs to the same agreement, sorted ascending. The next
 * number is the largest of these plus one, or the first gap in the sequence when that would exceed
 * the configured digit count.
 */
package com.melrinia.pc_banking.engine;

import serial.CountersException;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Вспомогательный класс для нумерации документов "Заявление на открытие депозита" в рамках генерального соглашения.
 */
public class OfflineDocNumWithinAgreementHelper {

    public static final String INVESTMENT_OPEN_DOC_NUMBER_UNIQUE_WITHIN_AGREEMENT
            = "documents.investment_open.doc_number.unique_within_agreement";
    private String agreementNumber;
    private Date agreementDate;
    private String agreementExtId;
    /**
     * Document being numbered; its own record is skipped when collecting used numbers, so it never
     * counts against itself.
     */
    private Long docId;

    public OfflineDocNumWithinAgreementHelper(String agreementNumber,
                                              Date agreementDate, String agreementExtId, Long docId) {
        this.agreementNumber = agreementNumber;
        this.agreementDate = agreementDate;
        this.agreementExtId = agreementExtId;
        this.docId = docId;
    }

    public long getNextDocumentNumber(IJeevesDao dao) {
        try {
            checkSystemProperty(dao);
            List<Long> number = getUsedDocNumbers(dao);
            int size = number.size();
            // An agreement with no documents starts at 1; otherwise the last element of the sorted
            // list is the maximum, so [3, 7] gives 8.
            long result = size == 0 ? 1L : number.get(size - 1) + 1L;
            String numDocLength = dao.getClientProperty("documents.investment_open.num_doc.length");
            // The digit limit comes from a client property and defaults to 5. A non-numeric value
            // throws NumberFormatException, which the CountersException handler does not catch.
            int maxDigits = numDocLength == null ? 5 : Integer.valueOf(numDocLength);
            // With the default limit, [1, 2, 99999] gives 100000, which has six digits, so the gap
            // search returns 3 instead.
            if (Long.toString(result).length() > maxDigits) {
                result = getNewNumberFromBeginning(number);
            }
            return result;
        } catch (CountersException e) {
            throw new RuntimeException(
                    "Ошибка при получении номера документа 'Заявление на открытие депозита' в рамках генерального соглашения", e);
        }
    }

    public boolean isDocNumUsedWithinAgreement(IJeevesDao dao, Long number) {
        try {
            checkSystemProperty(dao);
            return getUsedDocNumbers(dao).contains(number);
        } catch (CountersException e) {
            throw new RuntimeException(
                    "Ошибка при проверке номера документа 'Заявление на открытие депозита' в рамках генерального соглашения", e);
        }
    }

    private void checkSystemProperty(IJeevesDao dao) throws CountersException {
        // Only the exact string "true" enables the helper; a missing property or any other value
        // aborts with an unchecked exception.
        if (!"true".equals(dao.getClientProperty(INVESTMENT_OPEN_DOC_NUMBER_UNIQUE_WITHIN_AGREEMENT))) {
            throw new RuntimeException("Использование " + getClass().getName() +
                    " допустимо только при выставленном в true св-ве " +
                    INVESTMENT_OPEN_DOC_NUMBER_UNIQUE_WITHIN_AGREEMENT);
        }
    }

    private List<Long> getUsedDocNumbers(IJeevesDao dao) throws CountersException {
        List<Long> result = new ArrayList<>();
        List<PersistentDocument> docs = dao.listPersistentDocument(
                "doc/investment_open", Integer.valueOf(Status.DELETED_AFTER_REJECT.intValue()), null);
        for (PersistentDocument doc : docs) {
            // A number counts as used only when the document is not this one and it matches the
            // agreement.
            if (!doc.oid.equals(docId) && isSameAgreement(doc.getStringValue("CONTRACT_NUM"),
                    (Date) doc.getTypedValue("CONTRACT_DATE"), doc.getStringValue("AGREEMENT_EXT_ID"))) {
                result.add((Long) doc.getTypedValue("NUM_DOC"));
            }
        }
        Collections.sort(result);
        return result;
    }

    private boolean isSameAgreement(String contractNum, Date contractDate, String agreementId) {
        // External IDs take precedence when both sides have one; only then is the number-and-date
        // pair ignored.
        if (agreementExtId != null && agreementId != null) {
            return agreementId.equals(agreementExtId);
        }
        if (contractNum.equals(agreementNumber) && contractDate.equals(agreementDate)) {
            return true;
        }
        return false;
    }

    /**
     * Walks the ascending list, comparing each entry with its 1-based position, and returns the
     * first position that does not match, so [1, 2, 4, 5] returns 3.
     */
    private long getNewNumberFromBeginning(List<Long> number) {
        long i = 0;
        for (Long number_ : number) {
            if (++i != number_) {
                return i;
            }
        }
        return i;
    }
}
