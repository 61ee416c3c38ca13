/*
 * Synchronizes a client's documents with an import file over a date range. At session start it
 * checks the period, matches each account in the file against accounts loaded by the subclass, and
 * records every server document in that period in a session map keyed by document id. During
 * import, a document the subclass finds already on the server is updated in place and dropped from
 * that map. A document it does not find is inserted by the base class. At session end every
 * document still in the map is deleted, and each deletion is reported as a result record.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.pc_banking.engine.DocumentSaver;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractSyncDocumentImporter extends BaseDocumentImporter {

    /**
     * Session attribute key for the client's accounts from loadAccounts; findAccount reads them
     * back from the session.
     */
    private static final String INF_ACCOUNTS = "INF_ACCOUNTS";

    /**
     * Session attribute key for the map from server document id to DocumentKey; updated documents
     * leave the map, and whatever remains is deleted in importSessionEnd.
     */
    private static final String DB_SERVER_DOCS = "DB_SERVER_DOCS";

    AbstractSyncDocumentImporter(ImportSession importSession, DocumentContentPrepareHelper prepareHelper) {
        super(importSession, prepareHelper);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void importSessionBegin() {
        super.importSessionBegin();
        SimpleDateFormat sdf = ImportUtils.getDateFormatter();
        // Both dates are required; getCorrectDate throws ImportException if a date is missing,
        // cannot be parsed or has a year outside 1900–2100. The begin date may equal the end date,
        // because only end strictly before begin is rejected.
        Date beginDate = getCorrectDate(sdf, (String) importSession.getAttribute("BEGIN_DATE"),
                "ДатаНачала");
        Date endDate = getCorrectDate(sdf, (String) importSession.getAttribute("END_DATE"),
                "ДатаКонца");
        if (endDate.before(beginDate)) {
            throw new ImportException("Указан невалидный интервал в файле импорта c \"" + sdf.format(beginDate)
                    + "\" по \"" + sdf.format(endDate) + "\"");
        }
        List<InfAccount> fileAccounts = (List<InfAccount>) importSession
                .getAttribute("ACCOUNT_AND_BICS");
        if (fileAccounts.isEmpty()) {
            throw new ImportException("Нет счетов в файле импорта, по которым можно осуществить импорт");
        }
        // Stored before the loop because findAccount reads the accounts from the session rather
        // than from this local list.
        List<InfAccount> infAccounts = loadAccounts();
        importSession.addAttribute(INF_ACCOUNTS, infAccounts);
        Map<Long, DocumentKey> serverDocs = new HashMap<>();
        // A single file account not found among the loaded accounts aborts the whole session start
        // through findAccount's exception. A document returned for several accounts is stored
        // once, because map entries with the same id overwrite each other.
        for (InfAccount fileAccount : fileAccounts) {
            InfAccount validAccount = findAccount(fileAccount);
            List<ImportDocument> docs = loadDocuments(beginDate, endDate, validAccount);
            for (ImportDocument doc : docs) {
                // The ID value must be numeric; Long.valueOf throws NumberFormatException
                // otherwise, and that also aborts the session start.
                serverDocs.put(Long.valueOf(doc.get("ID")), makeKey(doc));
            }
        }
        importSession.addAttribute(DB_SERVER_DOCS, serverDocs);
    }

    protected abstract List<ImportDocument> loadDocuments(Date beginDate, Date endDate, InfAccount infAccount);

    @SuppressWarnings("unchecked")
    @Override
    public ImportResult importSessionEnd() {
        ImportResult result = super.importSessionEnd();
        // The base class returns null here, so a new parent result is created to collect one
        // record per deletion.
        if (result == null) {
            result = new ImportResult("Удаление документов", ImportResultState.OK);
        }
        Map<Long, DocumentKey> serverDocs = (Map<Long, DocumentKey>) importSession.getAttribute(DB_SERVER_DOCS);
        // The map is absent when importSessionBegin never stored it; then nothing is deleted and
        // null is returned instead of the built result.
        if (serverDocs == null) {
            return null;
        }
        // Deletions run one at a time; a failure on one entry becomes an ERROR record and the loop
        // continues. The error message is built from the stored key because the document itself
        // may not have loaded.
        for (Map.Entry<Long, DocumentKey> entry : serverDocs.entrySet()) {
            try {
                PersistentDocument pDoc = prepareHelper.getClientDao().loadDocumentById(entry.getKey());
                String message = makeRemoveSubjectMessage(pDoc);
                DocumentHandler.deleteDocument(prepareHelper.getClientDao(), pDoc.oid);
                result.addRecord(new ImportResult(message, ImportResultState.OK));
            } catch (Exception ex) {
                String message = makeRemoveSubjectErrorMessage(entry.getValue());
                result.addRecord(new ImportResult(message, ImportResultState.ERROR));
            }
        }
        // Emptying the shared map means a later call finds nothing left to delete.
        serverDocs.clear();
        return result;
    }

    @Override
    protected long saveDocument(TypedContent content, ImportDocument doc, ContentType contentType) throws Exception {
        // The subclass lookup decides between insert and update; an inserted document never
        // touches the server map.
        PersistentDocument existedPortalDoc = findDocument(doc);
        if (existedPortalDoc == null) {
            return super.saveDocument(content, doc, contentType);
        }
        PersistentDocument persistDoc = DocumentHandler.updateDocument(prepareHelper.getClientDao(), content,
                existedPortalDoc.oid, null, doc.get("CLIENT_COMMENTS"), null, contentType);
        @SuppressWarnings("unchecked")
        Map<Long, DocumentKey> serverDocs = (Map<Long, DocumentKey>) importSession.getAttribute(DB_SERVER_DOCS);
        // Removing the id spares this document from deletion at session end. The map is read
        // without a null check, so importSessionBegin must have run before any save.
        serverDocs.remove(persistDoc.oid);
        return persistDoc.oid;
    }

    protected abstract PersistentDocument findDocument(ImportDocument doc);

    @Override
    protected void validateDocument(TypedContent content) throws SinkerException {
        // Unlike the base version, this passes false as the last argument; the content type is
        // always DOCUMENT, whatever type the document is later saved with.
        new DocumentSaver().validateDocument(null, content, prepareHelper.getClientDao(),
                com.melrinia.sinker.core.document.ContentType.DOCUMENT, false);
    }

    protected abstract List<InfAccount> loadAccounts();

    protected abstract DocumentKey makeKey(Map<String, String> docInfo);

    private String makeRemoveSubjectMessage(PersistentDocument pDoc) {
        ContentMeta contentMeta = ContentConverter.getDocDef(pDoc.getType());
        StringBuilder sb = new StringBuilder();
        sb.append("Удаление документа");
        String number = pDoc.getStringValue(contentMeta.getFieldNameByMeta("NUMBER"));
        sb.append(" N ");
        if (number != null) {
            sb.append(number);
        }
        String date = pDoc.getStringValue(contentMeta.getFieldNameByMeta("DATE"));
        sb.append(" за ").append(date);
        return sb.toString();
    }

    private String makeRemoveSubjectErrorMessage(DocumentKey key) {
        // A missing number is rendered as an empty string, so the message still reads "N  за
        // <date>".
        return MessageFormat.format("Невозможно удалить документ N {0} за {1}",
                key.getNumDoc() != null ? key.getNumDoc() : "", key.getDateDoc());
    }

    private InfAccount findAccount(InfAccount fileAccount) {
        @SuppressWarnings("unchecked")
        List<InfAccount> infAccounts = (List<InfAccount>) importSession
                .getAttribute(INF_ACCOUNTS);
        // An account matches only when both the account number and the BIC are equal; the first
        // match wins.
        for (InfAccount infAccount : infAccounts) {
            if (infAccount.getAccount().equals(fileAccount.getAccount())
                    && infAccount.getBic().equals(fileAccount.getBic())) {
                return infAccount;
            }
        }
        throw new ImportException("Счет '" + fileAccount.getAccount() + "' в банке '" + fileAccount.getBic()
        + "' не принадлежит клиенту или имеет тип отличный от допустимого.");
    }

    private Date getCorrectDate(SimpleDateFormat sdf, String dateStr, String fieldName) {
        if (ImportUtils.isEmpty(dateStr)) {
            throw new ImportException(getMsgForBadDate("отсутствует ", fieldName));
        }
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException pe) {
            throw new ImportException(getMsgForBadDate(
                    "Поле " + fieldName + " имеет невалидный формат даты", ""), pe);
        }
        // Example: a parsed year of 1900 or 2100 is accepted, while 2101 is rejected with the
        // range message.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        if (year >= 1900 && year <= 2100) {
            return date;
        }
        throw new ImportException(getMsgForBadDate("В поле " + fieldName + " год должен быть в диапазоне от 1900 до 2100", ""));
    }

    /**
     * Callers either pass the field name as the second argument (missing value) or embed it in the
     * first and pass an empty string.
     */
    private String getMsgForBadDate(String errorMsg, String fieldName) {
        StringBuilder sb = new StringBuilder();
        sb.append("Некорректный формат файла 1\u0421: ").append(errorMsg).append(fieldName);
        return sb.toString();
    }
}
