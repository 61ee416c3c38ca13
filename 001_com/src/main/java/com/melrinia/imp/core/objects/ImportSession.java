/*
 * Carries the state of importing one file in batches: which file, its format and document types,
 * the current offset and batch size, and flags for deleting the file, saving as draft and
 * completion. A free-form attribute map carries extra values under names such as the ATTR_
 * constants, for example attachments, dictionaries or CSV and DBF settings. Instances can be
 * created only from this package, and ImportFlow fills them in; once done is set, ImportFlow moves
 * to the next file on its next call.
 */
package com.melrinia.imp.core.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Suppresses warnings across the class, among them the unchecked casts in getAttribute.
 */
@SuppressWarnings("all")
public class ImportSession implements Serializable {
    public static final String ATTR_DICTIONARY = "IMPORT_DICTIONARY";
    public static final String ATTR_ATTACHMENTS = "IMPORT_ATTACHMENTS";

    public static final String ATTR_CSV_SEPARATOR = "CSV_SEPARATOR";

    public static final String ATTR_DBF_DATA_ENCODING = "DBF_DATA_ENCODING";
    public static final String ATTR_DBF_DATE_FORMATTER = "DBF_DATE_FORMATTER";
    public static final String ATTR_ACCOUNT_AND_BICS = "ACCOUNT_AND_BICS";
    public static final String ATTR_DO_NOT_SAVE = "DO_NOT_SAVE";
    public static final String IMPORT_REFERENCE = "IMPORT_REFERENCE";
    public static final String LINKED_IDS = "LINKED_IDS";

    public static final String ERROR_FILE_NAME = "ERROR_FILE_NAME";

    public static final int DEFAULT_FETCH_SIZE = 20;
    /**
     * Negative value that ImportFlow sets on every session it creates, in place of the default
     * batch size of 20.
     */
    public static final int UNLIMITED_FETCH_SIZE = -1;

    //Уникальный идентификатор сессии
    private long sessionId;
    private int fetchSize = DEFAULT_FETCH_SIZE; // size of import batch
    private ImportFileItem importFileItem;
    private boolean deleteFileAfterImport;
    private boolean synchronizeDocuments;
    private long offset;
    /**
     * Starts true; ImportFlow sets it again on creation and sets it false when it returns the same
     * session again.
     */
    private boolean newSession = true;
    private String docType;
    private String clientDocType;
    private ImportFormat importFormat;
    /**
     * Defaults to Russian for Russia unless setLocale changes it.
     */
    private Locale locale = new Locale("ru", "RU");
    private boolean done;
    private boolean saveAsDraft;
    private Map<String, Object> attrs = new HashMap<>();

    /**
     * Package-private, so sessions are built only within this package, as ImportFlow does.
     */
    ImportSession() {
    }

    public void addAttribute(String name, Object value) {
        // A later call with the same name replaces the value.
        attrs.put(name, value);
    }

    public <T> T getAttribute(String name) {
        // The cast is unchecked: a wrong target type fails with ClassCastException at the caller's
        // assignment, not here, and a missing name gives null.
        return (T) attrs.get(name);
    }

    public <T> T getAttribute(String name, T defaultValue) {
        Object value = attrs.get(name);
        // An attribute stored with a null value is treated the same as a missing one.
        if (value == null) {
            return defaultValue;
        }

        return (T) value;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ImportFileItem getImportFileItem() {
        return importFileItem;
    }

    public void setImportFileItem(ImportFileItem importFileItem) {
        this.importFileItem = importFileItem;
    }

    public boolean isDeleteFileAfterImport() {
        return deleteFileAfterImport;
    }

    public void setDeleteFileAfterImport(boolean deleteFileAfterImport) {
        this.deleteFileAfterImport = deleteFileAfterImport;
    }

    public boolean isSynchronizeDocuments() {
        return synchronizeDocuments;
    }

    public void setSynchronizeDocuments(boolean synchronizeDocuments) {
        this.synchronizeDocuments = synchronizeDocuments;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * true, если сессия только что создана, false при её повторной выдаче
     */
    public boolean isNew() {
        return newSession;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public ImportFormat getImportFormat() {
        return importFormat;
    }

    public void setImportFormat(ImportFormat importType) {
        this.importFormat = importType;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public String getClientDocType() {
        return clientDocType;
    }

    public void setClientDocType(String clientDocType) {
        this.clientDocType = clientDocType;
    }

    /**
     * Package-private, like setNew, so only same-package code such as ImportFlow sets the id and
     * the new flag.
     */
    void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    void setNew(boolean newSession) {
        this.newSession = newSession;
    }

    public boolean isSaveAsDraft() {
        return saveAsDraft;
    }

    public void setSaveAsDraft(boolean saveAsDraft) {
        this.saveAsDraft = saveAsDraft;
    }

    @Override
    public String toString() {
        return "ImportSession{" +
                "sessionId=" + sessionId +
                ", importFileItem=" + importFileItem +
                ", offset=" + offset +
                ", fetchSize=" + fetchSize +
                ", newSession=" + newSession +
                ", docType='" + docType + '\'' +
                ", clientDocType='" + clientDocType + '\'' +
                ", importType='" + importFormat + '\'' +
                ", locale='" + locale + '\'' +
                ", done=" + done +
                ", saveAsDraft=" + saveAsDraft +
                '}';
    }
}
