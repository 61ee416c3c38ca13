/*
 * Builds a key-value reply that counts stored documents for each requested document type. handle
 * takes the types from the semicolon-separated DOC_TYPES parameter or from a default list, and
 * buildDocumentCounts asks countDocuments about each one. Both counters share buildDocumentQuery,
 * which maps each type to the statuses that count and rejects any other type. For letters the
 * reply also gets FEATURE_LETTERS_INBOX when the client's rights list a module named doc/letter.
 * Database failures are logged and rethrown as ServiceException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.PersistentDocument;

import java.util.Enumeration;
import java.util.Properties;

public class DocumentCountsLoader implements RequestHandler {
    /**
     * Used when DOC_TYPES is missing or blank; every entry here has a case in buildDocumentQuery,
     * so the default set never reaches the unsupported-type branch.
     */
    private static final String[] DEFAULT_DOC_TYPES = {"doc/letter", "doc/incoming_encashed_contract", "doc/incoming_payment_request", "doc/bargain_confirmation", "doc/balance_confirmation", "doc/notice", "doc/cash_report", "doc/statement", "doc/corp_card_statement", "doc/investment_notice"};


    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest request) throws ServiceException {
        Properties parameters = request.parameters;
        DatabaseSession session = (DatabaseSession) parameters.get("$client_db");
        // Without a session no query can run, so the request fails early with the SyncPlease
        // message.
        if (session == null) {
            throw new ServiceException(4, Messages.getMessage("SyncPlease"));
        }

        // получаем список документов из запроса или используем применяем набор по умолчанию
        String s_doc_types = parameters.getProperty("DOC_TYPES");
        String[] doc_types;
        if (s_doc_types != null && s_doc_types.trim().length() != 0) {
            // Entries are not trimmed, so "doc/letter; doc/notice" yields " doc/notice", which
            // buildDocumentQuery rejects; an empty segment as in "a;;b" is rejected the same way,
            // while trailing separators are dropped by split.
            doc_types = s_doc_types.split(";");
        } else {
            doc_types = DEFAULT_DOC_TYPES;
        }

        KeyValueContent content = buildDocumentCounts(session, doc_types);
        return new Response(request.queryName, content, "object");
    }

    private KeyValueContent buildDocumentCounts(DatabaseSession session, String[] doc_types) throws ServiceException {
        KeyValueContent content = new KeyValueContent("");
        // An unsupported type throws out of this loop, so one bad type fails the whole request; a
        // type listed twice is queried again for each occurrence.
        for (int i = 0; i < doc_types.length; i++) {
            String doc_type = doc_types[i];
            content.setField(doc_type, Integer.toString(countDocuments(doc_type, session)));
            // The type name doubles as the right name checked against the client's modules; the
            // inbox count is a second query over the same letter statuses.
            if ("doc/letter".equals(doc_type) && hasClientRight(doc_type, session)) {
                content.setField("FEATURE_LETTERS_INBOX", Integer.toString(countIncomingLetters(session)));
            }
        }

        return content;
    }

    /**
     * Filters in memory over the query result: a letter counts only when its OWN attribute is B,
     * and any document whose R attribute is 1 is left out, so a letter with OWN B and R 0 counts
     * while one without OWN does not.
     */
    protected int countDocuments(String type, DatabaseSession session) throws ServiceException {
        int count = 0;
        try {
            SortableObjectSet documents = session.query(buildDocumentQuery(type));

            for (Enumeration e = documents.enumerate(); e.hasMoreElements();) {
                PersistentDocument doc = (PersistentDocument) e.nextElement();
                if ((!"doc/letter".equals(doc.getType()) || "B".equals(doc.getAttribule("OWN"))) &&
                        !"1".equals(doc.getAttribule("R")))
                count++;
            }
        } catch (ChainedException ce) {
            SinkerServer.logError("StateMonitor: " + Messages.getMessage("CanNotLoadDocument"), ce);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), ce);
        }
        
        return count;
    }

    /**
     * Both parameters are bound after the switch, so every supported type shares the same query
     * text; the default branch logs and throws before anything is bound.
     */
    private ObjectQuery buildDocumentQuery(String type) throws ServiceException, ChainedException {
        ObjectQuery q = new ObjectQuery(PersistentDocument.class, "type=={0} && status in {1}");
        Integer[] statuses;
        switch (type) {
            case "doc/bargain_confirmation":
            case "doc/balance_confirmation":
            case "doc/notice":
            case "doc/cash_report":
            case "doc/statement":
            case "doc/corp_card_statement":
            case "doc/investment_notice":
                statuses = new Integer[]{DocumentStatus.DELIVERED_TO_CLIENT.getCode()};
                break;
            case "doc/letter":
                statuses = new Integer[]{DocumentStatus.READY.getCode(), DocumentStatus.DELIVERED_TO_CLIENT.getCode()};
                break;
            case "doc/incoming_encashed_contract":
                statuses = new Integer[]{DocumentStatus.ACCEPTED.getCode(), DocumentStatus.REJECTED.getCode(),
                        DocumentStatus.EXECUTED.getCode(), DocumentStatus.IN_CATALOG.getCode()};
                break;
            case "doc/incoming_payment_request":
                statuses = new Integer[]{DocumentStatus.ACCEPTED.getCode(), DocumentStatus.REJECTED.getCode(),
                        DocumentStatus.FOR_ACCEPTANCE.getCode(), DocumentStatus.EXECUTED.getCode(),
                        DocumentStatus.IN_CATALOG.getCode(), DocumentStatus.NOT_ACCEPTED.getCode()};
                break;
            default:
                String message = Messages.getMessage("StateMonitorUnsupportedDocType", type);
                SinkerServer.logMessage(message);
                throw new ServiceException(4, message);
        }
        q = q.setParameter(0, type).setParameter(1, statuses);
        return q;
    }

    /**
     * Keeps the OWN and R filters that countDocuments uses for letters and also requires more than
     * nine content values with the tenth equal to 2; the length check keeps short content arrays
     * from throwing.
     */
    protected int countIncomingLetters(DatabaseSession session) throws ServiceException {
        int count = 0;
        try {
            SortableObjectSet documents = session.query(buildDocumentQuery("doc/letter"));

            for (Enumeration e = documents.enumerate(); e.hasMoreElements();) {
                PersistentDocument doc = (PersistentDocument) e.nextElement();
                if ("B".equals(doc.getAttribule("OWN")) && !"1".equals(doc.getAttribule("R"))) {
                    if (doc.content.length > 9 && "2".equals(doc.content[9])) {
                        count++;
                    }
                }
            }
        } catch (ChainedException ce) {
            SinkerServer.logError("StateMonitor: " + Messages.getMessage("CanNotLoadDocument"), ce);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), ce);
        }

        return count;
    }

    // число входящих платёжных требований, ожидающих акцепта
    protected int countForAcceptance(DatabaseSession session) throws ServiceException {
        try {
            // Counts only incoming payment requests in FOR_ACCEPTANCE status, taking the result
            // size directly instead of filtering each document.
            ObjectQuery query = new ObjectQuery(PersistentDocument.class, "type=={0} && status in {1}");
            query = query.setParameter(0, "doc/incoming_payment_request").setParameter(1, new Integer[]{
                    DocumentStatus.FOR_ACCEPTANCE.getCode()});
            return session.query(query).size();
        } catch (ChainedException e) {
            SinkerServer.logError("StateMonitor: " + Messages.getMessage("CanNotLoadDocument"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), e);
        }
    }

    // определить, имеет ли клиент указанное право
    protected boolean hasClientRight(String right, DatabaseSession session) {
        try {
            // Only the first client record is examined; its content is parsed as XML and each
            // ClientRights/module element is compared by its NAME attribute.
            SortableObjectSet client_infos = session.query(new ObjectQuery(ClientInfo.class, null));
            ClientInfo ci = (ClientInfo) client_infos.getObject(0);

            XmlElement rights_ce = new XmlElement();
            rights_ce.parse(ci.content);
            for (Enumeration re = rights_ce.getElements("ClientRights/module");
                    re.hasMoreElements();)
                if (right.equals(((XmlElement) re.nextElement()).getAttribute("NAME")))
                    return true;
        } catch (ChainedException ce) {}

        return false;
    }
}
