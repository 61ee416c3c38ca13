/*
 * Holds the result of unpacking an archive: the import folder path and two maps from entry name to
 * temporary file name. Names without a slash go to the file map and names with a slash go to the
 * attachment map, both through the package-private add methods.
 */
package com.melrinia.imp.core.unpacker;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FilesInfo {

    private final Path importPath;
    /**
     * LinkedHashMap keeps entries in the order they were added; the attachment map keeps no order.
     * isEmpty checks only this map.
     */
    private final Map<String, String> fileNamesMap = new LinkedHashMap<>();
    private final Map<String, String> attachmentNamesMap = new HashMap<>();

    FilesInfo(Path importPath) {
        this.importPath = importPath;
    }

    public String getImportPath() {
        return importPath.toString();
    }

    public Map<String, String> getFileNamesMap() {
        return fileNamesMap;
    }

    public Map<String, String> getAttachmentNamesMap() {
        return attachmentNamesMap;
    }

    public boolean isEmpty() {
        return fileNamesMap.isEmpty();
    }

    void addFileName(String realName, String tempName) {
        fileNamesMap.put(realName, tempName);
    }

    void addAttachFileName(String realName, String tempName) {
        attachmentNamesMap.put(realName, tempName);
    }

}
