package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;

import serial.CountersException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the documents from the bank the client has not read yet, per document type.
 */
public class StateMonitor {
    private static final String[] DEFAULT_DOC_TYPES = {"doc/letter", "doc/incoming_encashed_contract",
            "doc/incoming_payment_request", "doc/bargain_confirmation", "doc/balance_confirmation", "doc/notice",
            "doc/cash_report", "doc/statement", "doc/corp_card_statement", "doc/investment_notice"};

    /**
     * One count per type (all known types when none are given); for letters the count of unread
     * featured letters is added under FEATURE_LETTERS_INBOX when the client has the letter right.
     */
    public Map<String, String> getDocTypesState(IJeevesDao dao, String[] types) throws SinkerException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String type : types == null || types.length == 0 ? DEFAULT_DOC_TYPES : types) {
            result.put(type, Integer.toString(getDocumentCount(type, dao)));
            if ("doc/letter".equals(type) && hasClientRight(type, dao)) {
                result.put("FEATURE_LETTERS_INBOX", Integer.toString(getFeatureLettersDocumentCount(dao)));
            }
        }
        return result;
    }

    /**
     * Letters count only when they came from the bank (OWN "B"); a document marked read (R "1")
     * never counts.
     */
    public int getDocumentCount(String type, IJeevesDao dao) throws SinkerException {
        int count = 0;
        for (PersistentDocument doc : list(type, statuses(type), dao)) {
            if ((!"doc/letter".equals(doc.getType()) || "B".equals(doc.getAttribule("OWN")))
                    && !"1".equals(doc.getAttribule("R"))) {
                count++;
            }
        }
        return count;
    }

    /** Unread letters from the bank whose content field 9 is "2". */
    public int getFeatureLettersDocumentCount(IJeevesDao dao) throws SinkerException {
        int count = 0;
        for (PersistentDocument doc : list("doc/letter", statuses("doc/letter"), dao)) {
            if ("B".equals(doc.getAttribule("OWN")) && !"1".equals(doc.getAttribule("R"))
                    && doc.content.length > 9 && "2".equals(doc.content[9])) {
                count++;
            }
        }
        return count;
    }

    /** Incoming payment requests waiting for the client's acceptance. */
    public int getIncomingPaymentRequestForAcceptCount(IJeevesDao dao) throws SinkerException {
        return list("doc/incoming_payment_request", new Integer[]{Status.FOR_ACCEPTANCE.intValue()}, dao).size();
    }

    private static Integer[] statuses(String type) throws SinkerException {
        switch (type) {
            case "doc/bargain_confirmation":
            case "doc/balance_confirmation":
            case "doc/notice":
            case "doc/cash_report":
            case "doc/statement":
            case "doc/corp_card_statement":
            case "doc/investment_notice":
                return new Integer[]{Status.DELIVERED_TO_CLIENT.intValue()};
            case "doc/letter":
                return new Integer[]{Status.READY.intValue(), Status.DELIVERED_TO_CLIENT.intValue()};
            case "doc/incoming_encashed_contract":
                return new Integer[]{Status.ACCEPTED.intValue(), Status.REJECTED.intValue(),
                        Status.EXECUTED.intValue(), Status.IN_CATALOG.intValue()};
            case "doc/incoming_payment_request":
                return new Integer[]{Status.ACCEPTED.intValue(), Status.REJECTED.intValue(),
                        Status.FOR_ACCEPTANCE.intValue(), Status.EXECUTED.intValue(),
                        Status.IN_CATALOG.intValue(), Status.NOT_ACCEPTED.intValue()};
            default:
                String message = Messages.get("StateMonitorUnsupportedDocType", type);
                Handler.writeLog(message);
                throw new SinkerException(4, message);
        }
    }

    private static List<PersistentDocument> list(String type, Integer[] statuses, IJeevesDao dao) throws SinkerException {
        try {
            return dao.listPersistentDocument(type, statuses);
        } catch (CountersException e) {
            Handler.writeLog("StateMonitor: " + Messages.get("CanNotLoadDocument"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadDocument"), e);
        }
    }

    private static boolean hasClientRight(String right, IJeevesDao dao) {
        try {
            return dao.getClientPermission(right) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
