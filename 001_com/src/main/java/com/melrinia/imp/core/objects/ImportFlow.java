/*
 * Runs a multi-file import as a sequence of sessions, one per file. Files are registered by
 * original name with their stored name under the temp folder, originalNames holds their order and
 * currentFileIndex points at the next one. nextImportSession returns the current session until the
 * caller marks it done, then builds a fresh one for the next file, sorting the list once before
 * the first file is taken. isImportStart and isImportComplete read the same index and session
 * state.
 */
package com.melrinia.imp.core.objects;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportFlow implements Serializable {
    // Идентификатор потока импорта, передаётся во все его сессии
    private final long sessionId;
    private ImportSession importSession;
    private ImportFormat importFormat = ImportFormat.AUTO;
    /**
     * Count of files already handed to sessions; it only grows, inside nextFile, and equals the
     * position of the next name in originalNames.
     */
    private int currentFileIndex;

    // key:unique file identifier, value: fileName
    // new LinkedHashMap для гарантированной последовательной выборки файлов
    private Map<String, String> fileNamesMap = new LinkedHashMap<>();
    private Map<String, String> attachmentNamesMap = Collections.emptyMap();
    private Map<ImportFormat, ImportDictionary> dctImportDictionaryMap = new HashMap<>();
    private List<String> originalNames = new ArrayList<>();
    private final String tempFolder;

    public ImportFlow(String tempFolder) {
        this(System.currentTimeMillis(), tempFolder);
    }

    public ImportFlow(long sessionId, String tempFolder) {
        this.sessionId = sessionId;
        this.tempFolder = tempFolder;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ImportSession getCurrentImportSession() {
        return importSession;
    }

    /**
     * Проверяет, остались ли ещё файлы для импорта
     */
    public boolean hasNextFile() {
        return hasNext();
    }

    /**
     * Вначале проверяем, текущая session может и закончилась
     * Import в batches
     */
    public ImportSession nextImportSession() {
        // A missing or finished session is replaced; an unfinished one is returned again with
        // isNew false, so callers can go on with the same file in batches.
        if (importSession == null || importSession.isDone()) {
            if(hasNext()) {
                importSession = new ImportSession();
                importSession.setNew(true);
                importSession.setSessionId(getSessionId());
                importSession.setImportFileItem(nextFile());
                importSession.setImportFormat(importFormat);
                importSession.setOffset(0);
                importSession.setDeleteFileAfterImport(true);
                importSession.setFetchSize(ImportSession.UNLIMITED_FETCH_SIZE);
                // Attachments are rebuilt from the current maps for each session, while the
                // dictionary map is passed as the same instance.
                importSession.addAttribute(ImportSession.ATTR_ATTACHMENTS, getAttachments());
                importSession.addAttribute(ImportSession.ATTR_DICTIONARY, getDctImportDictionaryMap());
            } else {
                // Reached when the previous session is done, or none exists, and every file has
                // been taken; hasNextFile or isImportComplete tells this beforehand.
                throw new IllegalStateException("Невозможно предоставить следующую сессию для импорта");
            }
        } else {
            importSession.setNew(false);
        }
        return importSession;
    }

    public boolean isImportStart() {
        // Проверяем, что импорт начался - обрабатываем первый документ и нулевое смещение
        if(currentFileIndex == 1 && importSession != null && importSession.getOffset() == 0) {
            return true;
        }
        return false;
    }

    public boolean isImportComplete() {
        // 1. Проверяем, что все файлы просмотрены
        // 2. Проверяем, что текущий импорт выполнен
        if(!hasNext() && (importSession == null || importSession.isDone())) {
            return true;
        }

        return false;
    }

    public ImportFormat getImportFormat() {
        return importFormat;
    }

    public void setImportFormat(ImportFormat importFormat) {
        this.importFormat = importFormat;
    }

    public Map<String, String> getFileNamesMap() {
        return fileNamesMap;
    }

    public void addFileName(String originalName, String fileName) {
        // A repeated originalName replaces its map value but is appended to the list again, so
        // hasNext counts it twice.
        this.fileNamesMap.put(originalName, fileName);
        originalNames.add(originalName);
    }

    public void setFileNamesMap(Map<String, String> fileNamesMap) {
        // The map is stored as given, not copied, so later changes to it change the stored names
        // nextFile resolves, but not originalNames.
        this.fileNamesMap = fileNamesMap;
        // Порядок originalNames совпадает с порядком обхода переданной карты
        this.originalNames = new ArrayList<>(fileNamesMap.keySet());
    }

    public List<String> getOriginalNames() {
        return originalNames;
    }

    public String getTempFolder() {
        return tempFolder;
    }

    public void setAttachmentNamesMap(Map<String, String> attachmentNamesMap) {
        this.attachmentNamesMap = attachmentNamesMap;
    }

    public ImportAttachments getAttachments(){
       return new ImportAttachments(tempFolder, fileNamesMap, attachmentNamesMap);
    }

    public void setDctImportDictionaryMap(Map<ImportFormat, ImportDictionary> dctImportDictionaryMap) {
        this.dctImportDictionaryMap = dctImportDictionaryMap;
    }

    public Map<ImportFormat, ImportDictionary> getDctImportDictionaryMap() {
        return dctImportDictionaryMap;
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    @Override
    public String toString() {
        return "ImportFlow{" +
                "sessionId=" + sessionId +
                ", importSession=" + importSession +
                ", importFormat=" + importFormat +
                ", currentFileIndex=" + currentFileIndex +
                ", fileNamesMap=" + fileNamesMap +
                ", attachmentNamesMap=" + attachmentNamesMap +
                ", dctImportDictionaryMap=" + dctImportDictionaryMap +
                ", originalNames=" + originalNames +
                ", tempFolder='" + tempFolder + '\'' +
                '}';
    }

    private boolean hasNext() {
        return currentFileIndex < originalNames.size();
    }

    private ImportFileItem nextFile() {
        if(!hasNext()) {
            return null;
        }
        // Sorting runs once, just before the first file is taken, and only when there are two or
        // more names, so the user order can change only at the start.
        if(currentFileIndex == 0 && originalNames.size() > 1){
            sortFiles();
        }

        String originalName = originalNames.get(currentFileIndex++);
        File importFile = Paths.get(getTempFolder()).resolve(fileNamesMap.get(originalName)).toFile();
        return new ImportFileItem(originalName, importFile);
    }


    private void sortFiles() {
        List<String> names = new ArrayList<>(getOriginalNames());
        // LinkedFilesSorter moves names whose content type is a low-priority type after all others
        // and keeps user order within each group: for a, b, c with only b low-priority, the result
        // is a, c, b.
        names.sort(new LinkedFilesSorter(new File(getTempFolder()), names, getFileNamesMap()));
        originalNames = names;
    }
}
