/*
 * Default importer that handles one document per processDocument call. It prepares the content
 * through a handler taken from the engine's factory, builds a short subject name, and validates
 * the attachment files. Unless the session's DO_NOT_SAVE attribute is true, it then saves the
 * document. Saving converts the document to typed content and checks that every field value
 * survives formatting and parsing unchanged. It then validates the content, falls back to a draft
 * when allowed, inserts the document, updates the session's link map and stores the attachment
 * bytes. Every exception inside processDocument becomes an ERROR result, so one bad document does
 * not stop the session. Subclasses override the session hooks, saveDocument and validateDocument.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.content.IContentPrepareHandler;
import com.melrinia.imp.core.document.IDocumentImporter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportAttachments;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.pc_banking.engine.DocumentSaver;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.imp.OfflineImportEngine;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.imp.utils.OfflineImportUtils;
import com.melrinia.sinker.util.AttachChecker;
import com.melrinia.text.FormaterFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseDocumentImporter implements IDocumentImporter {

    /**
     * Subject shown in the result until makeSubjectName produces a real one.
     */
    protected static final String UNKNOWN_DOCUMENT_INFO = "Н/Д";

    protected final ImportSession importSession;

    protected final DocumentContentPrepareHelper prepareHelper;

    /**
     * Obtained once in the constructor from the engine's factory for this session and helper, and
     * used for every document.
     */
    protected IContentPrepareHandler contentPrepareHandler;

    protected BaseDocumentImporter(ImportSession importSession, DocumentContentPrepareHelper prepareHelper) {
        this.importSession = importSession;
        this.prepareHelper = prepareHelper;
        contentPrepareHandler =
                OfflineImportEngine.PREPARE_HANDLERS_FACTORY.getPrepareHandler(importSession, prepareHelper);
    }

    @Override
    public void importSessionBegin() {
        // nop
    }

    @Override
    public ImportResult processDocument(ImportDocument doc) {

        // The result starts as OK; prepareContent may switch it to ERROR and fill in details,
        // which is checked just below.
        ImportResult result = new ImportResult(UNKNOWN_DOCUMENT_INFO, ImportResultState.OK);
        String docType = importSession.getDocType();
        try {
            contentPrepareHandler.prepareContent(doc, result);
            // The subject is set before the error check so that a rejected document is still
            // labeled in the report.
            String subjectName = makeSubjectName(docType, doc);
            result.setSubjectName(subjectName);

            if (result.getState() == ImportResultState.ERROR) {
                return result;
            }

            // Attachment files are checked here only when the current field meta source supports
            // attachments.
            if (prepareHelper.getCurrentFieldMetaSource().hasAttachments()) {
                Set<String> attaches = doc.getAttachments();
                // есть вложения
                if (!attaches.isEmpty()) {
                    validateAttachments(attaches, doc.getDocType());
                }
            }

            // The attribute defaults to false. Preparation and attachment checks still run, so a
            // run that does not save still reports errors.
            if (importSession.getAttribute("DO_NOT_SAVE", Boolean.valueOf(false)).booleanValue()) {
                // документ не сохраняем
                return result;
            }

            save(docType, doc, result);

        } catch (Exception ex) {
            // The subject is recomputed and the document id cleared, so an ERROR result carries no
            // id even if saveDocument succeeded before a later step such as saving attachments
            // failed.
            Handler.writeLog("Ошибка импорта документа: ", ex);
            result.setSubjectName(makeSubjectName(docType, doc));
            result.setMessage(ex.getMessage());
            result.setState(ImportResultState.ERROR);
            result.setDocId(null);
        }
        return result;
    }

    @Override
    public ImportResult importSessionEnd() {
        return null;
    }

    protected String makeSubjectName(String docType, ImportDocument doc) {
        return prepareHelper.getSubjectSource().makeShortDocInfo(docType, doc);
    }
    
    protected void save(String docType, ImportDocument doc, ImportResult result) throws Exception {
        TypedContent content = OfflineImportUtils.makeTypedContentFromContent(docType, doc);
        ContentMeta contentMeta = ContentConverter.getDocDef(content.getType());
        // checkSyntax throws ImportException on the first bad value, before any validation against
        // the database.
        checkSyntax(content, contentMeta);
        boolean draft = false;
        try {
            validateDocument(content);
        } catch (SinkerException ex) {
            if (ex.getReason() != null || !isDraftEnable()) {
                throw ex;
            }
            draft = true;
        }
        long docId = saveDocument(content, doc, draft ? ContentType.DRAFT : ContentType.DOCUMENT);
        result.setDocId(docId);
        result.setDraft(draft);

        // Linking runs after the save because it needs the new document id.
        processLinkedDoc(docId, doc);

        // Документ в 1С имеет вложения
        if (contentMeta.hasMetaSectionField("hasAttachments")) {
            // и они указаны в импортируемом документе
            Set<String> attaches = doc.getAttachments();
            if (!attaches.isEmpty()) {
                saveAttachments(docId, attaches);
                result.setAttachments(attaches);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void processLinkedDoc(long docId, ImportDocument doc) {
        // When LINKED_IDS exists, a document carrying $ID$ gets its new id written into ID and is
        // registered under that value. For example, $ID$ "A" saved as 42 becomes map["A"] with ID
        // "42". A document carrying $LINKED_ID$ removes the entry it names.
        String linkingId = doc.get("$ID$", null);
        Map<String, ImportDocument> linkedIds;
        if (linkingId != null) {
            linkedIds = (Map<String, ImportDocument>) importSession
                    .getAttribute("LINKED_IDS");
            if (linkedIds != null) {
                doc.put("ID", String.valueOf(docId));
                linkedIds.put(linkingId, doc);
            }
        }

        String linkedId = doc.get("$LINKED_ID$", null);
        if (linkedId != null) {
            linkedIds = (Map<String, ImportDocument>) importSession
                    .getAttribute("LINKED_IDS");
            if (linkedIds != null) {
                linkedIds.remove(linkedId);
            }
        }
    }

    /**
     * Default insert; AbstractSyncDocumentImporter overrides this to update existing documents
     * instead.
     */
    protected long saveDocument(TypedContent content, ImportDocument doc, ContentType contentType) throws Exception {
        return DocumentHandler.insertDocument(prepareHelper.getClientDao(), content, 
                doc.get("CLIENT_COMMENTS"), null, contentType);
    }

    protected void saveAttachments(long docId, Set<String> attaches) {
        // The attachment map is read without a null check; validateAttachments rejects a missing
        // map, but it runs only when the meta source supports attachments.
        ImportAttachments files = (ImportAttachments) importSession
                .getAttribute("IMPORT_ATTACHMENTS");
        Path path;

        for (String attach : attaches) {
            path = files.get(attach);
            String attachName = getAttachmentName(attach); 
            try {
                // Each file is read fully into memory and stored under its last path segment. The
                // first failure aborts the remaining attachments with ImportCoreException.
                DocumentHandler.saveAttach(prepareHelper.getClientDao(), docId, "doc/attach", attachName, Files.readAllBytes(path), true);
            } catch (IOException | SinkerException e) {
                throw new ImportCoreException(
                        MessageFormat.format("Невозможно сохранить вложение ''{0}''", attach), e);
            }
        }
    }

    /**
     * Checks run in this order for each attachment: allowed extension, extension accepted for the
     * document type, file exists, non-zero length, and unique name. For example, "a/x.pdf"
     * followed by "b/x.pdf" fails on the second, because both are named x.pdf.
     */
    private void validateAttachments(Set<String> attaches, String docType) {
        // Приложения должны лежать на диске и быть доступны
        ImportAttachments files = (ImportAttachments) importSession.getAttribute("IMPORT_ATTACHMENTS");
        
        if (files == null) {
            throw new ImportCoreException("Невозможно сохранить вложение. "
                    + "Не найдена информация о вложении.");
        }
        
        Path path;
        String attachName;
        Set<String> attachNames = new HashSet<>();

        for (String attach : attaches) {
            path = files.get(attach);
            attachName = getAttachmentName(attach);
            try {
                AttachChecker.checkAttachExtension(attachName, prepareHelper.getClientDao());
                AttachChecker.checkAcceptedExtensions(attachName, docType, prepareHelper.getClientDao());
            } catch (Exception ex) {
                throw new ImportCoreException("Невозможно сохранить вложение. " + 
                        ex.getMessage(), ex);
            }
            // The path is null when the session's attachment map has no entry for this name.
            if (path == null || !Files.exists(path)) {
                throw new ImportCoreException(
                        MessageFormat.format("Невозможно сохранить вложение: файл ''{0}'' не существует.", attach));
            }
            if (path.toFile().length() == 0) {
                throw new ImportCoreException(
                        MessageFormat.format("Невозможно сохранить вложение: файл ''{0}'' нулевой длины.", attachName));
            }
            if (!attachNames.add(attachName)) {
                throw new ImportCoreException(
                        MessageFormat.format("Невозможно сохранить вложение: файл с именем ''{0}'' уже прикреплен.", attachName));
            }
        }
    }

    private String getAttachmentName(String attach) {
        // "dir/sub/file.txt" becomes "file.txt"; with no "/" lastIndexOf gives -1, so the whole
        // string is kept. Backslashes are not treated as separators.
        return attach.substring(attach.lastIndexOf("/") + 1);
    }

    @SuppressWarnings("unchecked")
    private void checkSyntax(TypedContent doc, ContentMeta docDef) {
        Collection<ContentField> fields = docDef.getFields();
        for (ContentField fieldDef : fields) {
            // List fields are checked record by record against every sub-field of the list
            // definition. Records are numbered from 1 for the error message; plain fields pass a
            // null record number.
            if (fieldDef.isListField()) {
                ContentField listMeta = docDef.getField(fieldDef.getName());
                TypedContentList listContent = doc.getListField(fieldDef.getName());
                // The list content is used without a null check, so every list field in the
                // definition must be present in the content.
                List<TypedContent> listRecords = listContent.getList();
                for (int i = 0; i < listRecords.size(); i++) {
                    for (int j = 0; j < listMeta.getFields().size(); j++) {
                        checkFieldSyntax(docDef.getRecordMeta(fieldDef.getName()), listRecords.get(i), (i + 1),
                                listMeta.getFields().get(j));
                    }
                }
            } else {
                checkFieldSyntax(docDef, doc, null, fieldDef);
            }
        }
    }

    protected void validateDocument(TypedContent content) throws SinkerException {
        new DocumentSaver().validateDocument(null, content, prepareHelper.getClientDao(),
                ContentType.DOCUMENT, true);
    }

    private void checkFieldSyntax(ContentMeta docDef, TypedContent doc, Integer recNumber, ContentField fieldDef) {
        String fieldName = fieldDef.getName();
        String value = doc.get(fieldName);
        // Null values are skipped. Otherwise both the formatted text and the parsed object must
        // equal the original string, and a ParseException is reported the same way as a mismatch.
        if (value != null) {
            try {
                Format formater = FormaterFactory.getFormater(fieldDef.getFormater(), fieldDef.getFormatRule());
                // проверяем что можно отформатировать, иначе исключение выбросится 
                String formatedValue = formater.format(value);
                // главное, чтобы значение после форматирования и обратно парсинга был таким же,
                // иначе нафигачим в поле "1" вместо "1.00"
                Object srcVal = formater.parseObject(value);
                if (!formatedValue.equals(value) || !srcVal.equals(value)) {
                    throw new ImportException(OfflineImportUtils.getIncorrectValueMsg(
                            getNativeName(docDef, fieldName), recNumber));
                }
            } catch (ParseException pe) {
                throw new ImportException(OfflineImportUtils.getIncorrectValueMsg(
                            getNativeName(docDef, fieldName), recNumber));
            }
        }
    }

    private String getNativeName(ContentMeta contentMeta, String fieldName) {
        // The field's description is used as its readable name in error messages.
        return contentMeta.getField(fieldName).getDescription();
    }

    private boolean isDraftEnable() {
        // Drafts require both the session's save-as-draft flag and draft support in the current
        // field meta source.
        if (importSession.isSaveAsDraft() && prepareHelper.getCurrentFieldMetaSource().hasDrafts()) {
            return true;
        }
        return false;
    }
}
