/*
 * Imports one reference-book record per document. A prepare handler chosen from "ref/" plus the
 * item name fills in the incoming document. Its fields are then copied into a fresh document of
 * the item type, converted to typed content and checked field by field against the type
 * definition. Subclasses decide what counts as a duplicate and how the stored reference object is
 * built. The record is inserted through the client DAO, followed by an "add" replication status
 * row for the new id, and any exception becomes an ERROR result rather than escaping.
 */
package com.melrinia.sinker.imp.reference;

import serial.CountersException;

import com.melrinia.imp.core.content.IContentPrepareHandler;
import com.melrinia.imp.core.document.IDocumentImporter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.OfflineImportEngine;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.imp.utils.OfflineImportUtils;
import com.melrinia.text.FormaterFactory;

import java.text.Format;
import java.text.ParseException;
import java.util.Set;

/**
 * Базовый импортёр записей справочников
 */
abstract class AbstractBaseReferenceImporter implements IDocumentImporter {

    /**
     * The handler is looked up once per importer from the item name, so every document goes
     * through the same preparation.
     */
    private final IContentPrepareHandler contentPrepareHandler;
    private final String refName;
    private final String refItemName;
    private final DocumentContentPrepareHelper prepareHelper;
    /**
     * Protected so subclasses can run their duplicate lookups and property reads on the same DAO
     * taken from the prepare helper.
     */
    protected IJeevesDao clientDao;

    AbstractBaseReferenceImporter(String refName, String refItemName,
            ImportSession session, DocumentContentPrepareHelper prepareHelper) {
        this.refName = refName;
        this.refItemName = refItemName;
        this.contentPrepareHandler = OfflineImportEngine.
                PREPARE_HANDLERS_FACTORY.
                getPrepareRefHandler("ref/" + refItemName, session, prepareHelper);
        this.clientDao = prepareHelper.getClientDao();
        this.prepareHelper = prepareHelper;
    }

    @Override
    public void importSessionBegin() {
    }

    @Override
    public ImportResult processDocument(ImportDocument document) {
        // Placeholder subject reported in the result when processing fails before the record is
        // saved.
        String subjectName = "Н/Д";
        try {
            ImportResult importResult = new ImportResult(subjectName, ImportResultState.OK);
            // Preparation may change the document and the result, so it must run before the fields
            // are copied.
            contentPrepareHandler.prepareContent(document, importResult);

            // A new document typed with the item name receives only the fields its definition
            // knows, so any extra keys of the incoming document are dropped.
            ImportDocument refDoc = new ImportDocument(refItemName);
            copyFieldValues(document, refDoc);
            TypedContent refContent = OfflineImportUtils.makeTypedContentFromContent(refDoc.getDocType(), refDoc);

            ContentMeta refDefinition = ContentConverter.getDocDef(refContent.getType());
            // Every field of the definition is checked, including fields absent from the content,
            // so a missing required field is caught here; checkField can be overridden by
            // subclasses.
            for (ContentField field : refDefinition.getFields()) {
                String fieldName = field.getName();
                checkField(field, refContent.get(fieldName),
                        refDefinition.getField(fieldName).getDescription());
            }

            // check if duplicate
            if (isAlreadyExist(refContent)) {
                throw new ImportException("Запись уже существует в справочнике");
            }
            ContentRef ref = createContentRef(refContent);
            // The insert returns the new object id that the replication status row needs, so these
            // two inserts must stay in this order.
            Long objId = clientDao.insertOrm(ref);
            // Регистрируем запись для репликации
            clientDao.insertOrm(new ReplicationStatus(objId, "add"));
            // Создаем подпись документа для протокола обработки
            subjectName = makeShortRefInfo(refName, refDoc);
            importResult.setSubjectName(subjectName);
            return importResult;
        } catch (Exception ex) {
            // Catching Exception turns validation failures, duplicates and DAO errors alike into
            // an ERROR result carrying the exception message.
            return new ImportResult(subjectName, ImportResultState.ERROR, ex.getMessage());
        }
    }

    private void copyFieldValues(ImportDocument sourceDoc, ImportDocument targetDoc) {
        Set<String> keySet = ContentConverter.getDocDef(targetDoc.getDocType()).keySet();
        for (String key : sourceDoc.keySet()) {
            // Only the part before the first dot is compared with the definition, so "RCPT_NAME.x"
            // is copied when the definition has RCPT_NAME; a key without a dot is compared whole.
            if (keySet.contains(key.split("\\.")[0])) {
                targetDoc.put(key, sourceDoc.get(key));
            }
        }
    }

    /**
     * Called only after all field checks pass; returning true makes the document fail with the
     * duplicate message.
     */
    protected abstract boolean isAlreadyExist(TypedContent content) throws CountersException;

    protected abstract ContentRef createContentRef(TypedContent content);

    @Override
    public ImportResult importSessionEnd() {
        // No summary result is produced at session end.
        return null;
    }

    protected void checkField(ContentField field, String value, String fieldDescription) {
        if (value == null) {
            if (field.isRequired()) {
                throw new ImportException(OfflineImportUtils.getMissingRequiredFieldMsg(fieldDescription, null));
            }
        } else {
            try {
                Format formaterObj = FormaterFactory.getFormater(field.getFormater(), field.getFormatRule());
                if (!formaterObj.format(value).equals(value)
                        || !formaterObj.parseObject(value).equals(value)) {
                    throw new ImportException(OfflineImportUtils.getIncorrectValueMsg(fieldDescription, null));
                }
            } catch (ParseException ex) {
                throw new ImportException(OfflineImportUtils.getIncorrectValueMsg(fieldDescription, null));
            }
        }
    }

    /**
     * Subject text for the processing log is built by the helper's subject source from the
     * reference name and the copied document.
     */
    private String makeShortRefInfo(String refName, ImportDocument doc) {
        return prepareHelper.
                getSubjectSource().
                makeShortRefInfo(refName, doc);
    }

}
