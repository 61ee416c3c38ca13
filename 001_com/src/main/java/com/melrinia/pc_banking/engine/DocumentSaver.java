package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.notification_statistic.ChannelType;
import com.melrinia.sinker.services.impl.document.ObserveAddress;
import com.melrinia.sinker.services.impl.document.model.LinkedDocumentInfo;
import com.melrinia.sinker.services.impl.document.model.SaveAttachRequest;
import com.melrinia.sinker.services.impl.document.model.SaveDocumentRequest;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.EnumeratedDocumentCreatorUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.sinker.web.protocol.SimpleResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles a batch of document saves. Each row gets its own response entry; failures inside the
 * save step are reported per row instead of aborting the batch.
 */
public class DocumentSaver implements RequestHandler {
    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request rq) throws SinkerException {
        RequestParam p = rq.param;
        IJeevesDao dao = (IJeevesDao) p.get("$client_dao");   // через этот объект идет работа с БД

        List args = (List) rq.data;
        List shorts = new ArrayList();
        for (Iterator iter = args.iterator(); iter.hasNext();) {
            Map row = (Map) iter.next();

            Map header = (Map) row.get("header");
            String sct = (String) header.get("CT");
            String ID = (String) header.get("ID");
            String linkDocID = (String) header.get("O");
            // Header validation errors here are thrown outside the per-row try, so a missing or
            // unknown content type fails the whole request, including rows already processed.
            if (sct == null)
                throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
            if (Handler.getDocDefenition(sct) == null)
                throw new SinkerException(4, Messages.get("UnknownDocumentType", sct));

            String str = (String) header.get("OC");
            // OC drives the loop; the observers list is read only when OC is at least 1, so OC
            // must not exceed the list size or get() throws outside the per-row try.
            int observersCount = str == null ? 0 : Integer.parseInt(str);
            List observers = null;
            StringBuilder observersString = new StringBuilder();
            for (int i = 0; i < observersCount; i++) {
                // The list is fetched lazily so rows without observers need no "observers" entry.
                if (i == 0)
                    observers = (List) row.get("observers");

                Map ob = (Map) observers.get(i);
                String observeAddressType = (String) ob.get("ADDRESS_TYPE");
                String observeAddressValue = (String) ob.get("ADDRESS");
                // Each observer becomes two lines, for example "ADDRESS_TYPE=1\nADDRESS=x\n";
                // saveDocument builds the same format from ObserveAddress.
                observersString.append("ADDRESS_TYPE=");
                observersString.append(observeAddressType);
                observersString.append('\n');
                observersString.append("ADDRESS=");
                observersString.append(observeAddressValue);
                observersString.append('\n');
            }

            // A missing ID means a new document; processDocument inserts when docID is null and
            // updates otherwise.
            Long docID = ID == null ? null : Long.parseLong(ID);
            Map content = (Map) row.get("content");
            TypedContent tc = ContentConverter.toTypedContent(sct, content);

            Content sh = new Content();
            Content dh;
            // ContentType.valueOf throws on a missing or unknown CONTENT_TYPE, outside the try,
            // failing the whole batch.
            ContentType atype = ContentType.valueOf((String) header.get("CONTENT_TYPE"));
            try {
                // The header "O" value is passed into the clientID parameter of processDocument.
                dh = processDocument(docID, tc, linkDocID, dao, (String) header.get("CLIENT_COMMENT"),
                        observersString.toString(), atype);

                Long idd = Long.parseLong(dh.get("ID"));
                String linDocId = (String) header.get("LINK_DOC_ID");
                String linDocType = (String) header.get("LINK_DOC_TYPE");
                // Blank or whitespace-only LINK_DOC_ID means no link is made.
                if (linDocId != null && linDocId.trim().length() != 0) {
                    DocumentHandler.linkDocuments(dao, sct, idd, linDocType, Long.parseLong(linDocId));
                }
                sh.put("code", "0");
            } catch (Throwable ex) {
                Handler.writeLog(ex);
                sh.put("code", ex instanceof SinkerException ? String.valueOf(((SinkerException) ex).getCode()) : "4");
                sh.put("msg", ex.getMessage());
                dh = null;
            }
            SimpleResponse r = new SimpleResponse();
            r.setResponseType(ResponseType.raw_doc);
            r.setHeader(sh);
            r.setContent(dh);
            shorts.add(r);
        }

        return new Response(rq.uid, shorts, "object");
    }

    /**
     * Сохранить документ и аттач
     */
    public Long saveDocument(SaveDocumentRequest saveDocReq, String sct, IJeevesDao dao) throws Exception {
        String clientComment = saveDocReq.getClientComment();

        Map docMap = saveDocReq.getContent();
        TypedContent tc = ContentConverter.toTypedContent(sct, docMap);
        String observersString = convertObserversToString(saveDocReq.getObserveAddresses());
        ContentType contentType = saveDocReq.getContentType();
        // Updates from this path always pass the literal "true" as clientID.
        String clientID = "true";
        // For an existing document getDocId must parse as a long, or Long.valueOf throws before
        // validation.
        Long docID = saveDocReq.isNewDoc() ? null : Long.valueOf(saveDocReq.getDocId());

        // Validation runs before any write, so a rejected document leaves the database untouched.
        validateDocument(docID, tc, dao, contentType, true);

        if (saveDocReq.isNewDoc()) {
            docID = DocumentHandler.insertDocument(dao, tc, clientComment, observersString, contentType);
        } else {
            DocumentHandler.updateDocument(dao, tc, docID, clientID, clientComment, observersString, contentType);
        }

        LinkedDocumentInfo linkedDocument = saveDocReq.getLinkedDocument();
        if (linkedDocument != null) {
            DocumentHandler.linkDocuments(dao, sct, docID, linkedDocument.getDocType(),
                    Long.valueOf(linkedDocument.getDocId()));
        }

        SaveAttachRequest attachment = saveDocReq.getAttachment();
        if (attachment != null) {
            // The attachment type is stored with a "doc/" prefix, e.g. "pdf" becomes "doc/pdf".
            String attachType = "doc/" + attachment.getAttachType();
            byte[] attData = ContentConverter.mapToBytes(attachType, attachment.getContent());
            DocumentHandler.saveAttach(dao, docID.longValue(), attachType, attachment.getAttachName(), attData, false);
        }
        return docID;
    }

    private String convertObserversToString(List<ObserveAddress> observersList) {
        StringBuilder observersString = new StringBuilder();
        for (ObserveAddress observer : observersList) {
            // ChannelType.valueOf throws on an unknown type name; the stored value is the
            // channel's numeric code, not its name.
            ChannelType observeAddressType = ChannelType.valueOf(observer.getType());
            String observeAddressTypeString = String.valueOf(observeAddressType.getCode());
            String observeAddressValue = observer.getAddress();
            observersString.append("ADDRESS_TYPE=");
            observersString.append(observeAddressTypeString);
            observersString.append("\n");
            observersString.append("ADDRESS=");
            observersString.append(observeAddressValue);
            observersString.append("\n");
        }
        return observersString.toString();
    }

    private Content processDocument(Long docID, TypedContent tc, String clientID, IJeevesDao dao,
            String clientComment, String observersString, ContentType atype) throws Exception {
        Content dh = new Content();
        dh.put("CT", tc.getType());
        // Validation precedes insert or update so nothing is written for an invalid document.
        validateDocument(docID, tc, dao, atype, true);

        if (docID == null) {
            docID = insertDocument(dao, tc, dh, clientComment, observersString, atype);
            dh.put("ID", docID.toString());
        } else {
            updateDocument(dao, tc, docID, dh, clientID, clientComment, observersString, atype);
            dh.put("ID", docID.toString());
        }
        return dh;
    }

    /**
     * needToCheckAlreadyExistDoc enables the document-number uniqueness checks; date-range checks
     * run regardless of it for DOCUMENT types.
     */
    public void validateDocument(Long docID, TypedContent tc, IJeevesDao dao, ContentType atype,
            boolean needToCheckAlreadyExistDoc) throws SinkerException {
        // Loaded before the null check, so a missing properties store is reported even for an
        // empty document.
        Map<String, String> systemProperties = loadSystemProperties();
        if (tc == null) {
            throw new SinkerException(4,
                    Messages.get("DocumentContentNotFound")); // Пришел пустой документ
        }
        if (atype == ContentType.DOCUMENT) {
            ContentField field = ContentChecker.checkRequiredFields(tc);
            if (field != null)
                throw new SinkerException(6,
                        Messages.get("RequiredFieldNotFound",
                                field.getDescription())); // Не заполнено поле ..."
        }
        String sysPropUnsupportChars =
                systemProperties.get("documents.extended_chars.enable");
        boolean unsupportedCharsAllowed =
                "true".equalsIgnoreCase(sysPropUnsupportChars);
        ContentChecker.checkFieldsToUnsupportedChars(tc, unsupportedCharsAllowed);
        String docType = tc.getType();
        // These types skip numbering and date checks but have still passed the required-field and
        // character checks above.
        if (docType.equals("doc/budget_expense_list")) {
            return;
        }
        if (docType.equals("doc/channels_settings") || docType.startsWith("doc/delivery_")) {
            return;
        }
        if (docType.equals("doc/letter")) {
            return;
        }
        // Only full documents get numbering and date checks; other content types return here.
        if (atype != ContentType.DOCUMENT) {
            return;
        }
        try {
            SimpleDateFormat sdf = DateUtils.getSDF();
            // For investment_open with the client property set, uniqueness is per agreement
            // instead of per period.
            if (needToCheckAlreadyExistDoc && "doc/investment_open".equals(
                    docType) && "true".equals(
                    dao.getClientProperty("documents" +
                            ".investment_open.doc_number.unique_within_agreement"))) {
                String contractNumber = tc.get("CONTRACT_NUM");
                Date contractDate = sdf.parse(tc.get("CONTRACT_DATE"));
                String agreementExtId = tc.get("AGREEMENT_EXT_ID");
                Long docNum = Long.valueOf(tc.get("NUM_DOC"));
                OfflineDocNumWithinAgreementHelper agreementHelper = new OfflineDocNumWithinAgreementHelper(
                        contractNumber, contractDate, agreementExtId, docID);
                if (agreementHelper.isDocNumUsedWithinAgreement(dao, docNum)) {
                    throw new SinkerException(4, Messages.get("DocumentAlreadyExists",
                            Long.toString(docNum)));
                }
            } else if (needToCheckAlreadyExistDoc) {
                String period =
                        systemProperties.get("documents.uniq_num_doc_period");
                if (period == null) {
                    period = "year";
                }
                ContentMeta meta = ContentConverter.getDocDef(tc.getType());
                if (!period.equalsIgnoreCase("none")
                        && !isBank(dao) && meta.getField("NUM_DOC") != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(sdf.parse(tc.get("DATE_DOC")));
                    Date begin, end;
                    // The window is [begin, end): one day from the document date, or the month or
                    // year that contains it.
                    if (period.equalsIgnoreCase("day")) {
                        begin = calendar.getTime();
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        end = calendar.getTime();
                    }
                    else if (period.equalsIgnoreCase("month")) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        begin = calendar.getTime();
                        calendar.add(Calendar.MONTH, 1);
                        end = calendar.getTime();
                    }
                    else { //year
                        calendar.set(Calendar.MONTH, 0);        // January
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        begin = calendar.getTime();
                        calendar.add(Calendar.YEAR, 1);
                        end = calendar.getTime();
                    }
                    // Recalls get a computed window but are never checked for duplicate numbers.
                    if (!"doc/recall".equals(docType)) {
                        checkAlreadyExistDoc(dao, tc, docID, begin, end);
                    }
                }
            }
            String backdateText = systemProperties.get("documents.work.backdate");
            // The allowed date range is [today - backdate, today - backdate + backdate +
            // futuredate], i.e. [today - backdate, today + futuredate]. Defaults are 0 and 4, so
            // with those values a document dated today to today+4 is accepted.
            int backdate = backdateText == null ? 0 : Integer.parseInt(backdateText);
            String futuredateStr = systemProperties.get("documents.work.futuredate");
            int futuredate = futuredateStr == null ? 4 : Integer.parseInt(futuredateStr);
            Calendar documentDate = Calendar.getInstance();
            Calendar serverDate = Calendar.getInstance();
            documentDate.setTime(sdf.parse(tc.get("DATE_DOC")));
            // Formatting and re-parsing the current date drops the time of day so the comparison
            // is by whole date.
            serverDate.setTime(sdf.parse(sdf.format(new Date())));
            serverDate.add(Calendar.DATE, -backdate);
            if (documentDate.before(serverDate)) {
                throw new SinkerException(6,
                        Messages.get("DocumentDateLessCurrent", sdf.format(serverDate.getTime())));
            }
            serverDate.add(Calendar.DATE, backdate + futuredate);
            if (documentDate.after(serverDate)) {
                throw new SinkerException(6,
                        Messages.get("DocumentDateMoreCurrent", sdf.format(serverDate.getTime())));
            }
        } catch (CountersException ex) {
            throw new SinkerException(4,
                    Messages.get("SystemPropertiesNotFound"), ex);
        } catch (ParseException e) {
            // Unparseable dates or numbers raise code 4 with an empty message.
            throw new SinkerException(4, "", e);
        }
    }

    private void updateDocument(IJeevesDao dao, TypedContent tc, Long docID,
            Content dh, String clientID, String clientComment, String observersString,
            ContentType atype) throws Exception {
        PersistentDocument doc = DocumentHandler.updateDocument(dao, tc, docID,
                clientID, clientComment, observersString, atype);
        dh.put("ST", Integer.toString(doc.getStatus()));
        dh.put("V", Integer.toString(doc.getVersion()));
    }

    private Long insertDocument(IJeevesDao dao, TypedContent tc, Content dh,
            String clientComment, String observersString, ContentType atype
    ) throws Exception {
        // A new document reports its local initial status and version 0 before the insert runs.
        dh.put("ST", Integer.toString(DocumentHandler.getLocalStatus(atype).intValue()));
        dh.put("V", Integer.toString(0));
        return DocumentHandler.insertDocument(dao, tc, clientComment, observersString, atype);
    }

    private Map<String, String> loadSystemProperties() throws SinkerException {
        Map<String, String> map;
        try {
            map = SystemProperties
                    .map("documents.uniq_num_doc_period",
                            "documents.work.backdate", "documents.extended_chars.enable",
                            "documents.work.futuredate");
        } catch (CountersException ex) {
            Handler.writeLog("DocumentSaver: loadSystemProperties", ex);
            throw new SinkerException(4, Messages.get("CanNotSaveDocument"), ex);
        }
        return map;
    }

    private boolean isBank(IJeevesDao dao) throws SinkerException {
        // Client TYPE "5" is treated as bank here.
        return "5".equals(dao.loadClientInfoData().getMainProperty("TYPE"));
    }

    // Проверить наличие документа с таким номером за период
    // если такой документ есть бросить исключение
    private void checkAlreadyExistDoc(IJeevesDao dao, TypedContent tc,
            Long docID, Date begin, Date end) throws CountersException, SinkerException {
        if (!EnumeratedDocumentCreatorUtils.isDocUnique(dao, tc, begin, end, docID)) {
            throw new SinkerException(6,
                    Messages.get("DocumentAlreadyExists", tc.get("NUM_DOC")));
        }
    }
}
