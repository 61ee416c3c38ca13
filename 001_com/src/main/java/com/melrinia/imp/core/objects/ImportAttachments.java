/*
 * Merges the file-name and attachment-name maps into one lookup and resolves a key to a path under
 * the temp folder; an unknown key gives null.
 */
package com.melrinia.imp.core.objects;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ImportAttachments implements Serializable {

    private String tempFolder;
    private Map<String, String> filesMap = new HashMap<>();


    public ImportAttachments(String tempFolder, Map<String, String> fileNames, Map<String, String> attachmentNames) {
        this.tempFolder = tempFolder;
        // Attachment names are put after file names, so on a shared key the attachment entry wins.
        filesMap.putAll(fileNames);
        filesMap.putAll(attachmentNames);
    }

    public Path get(String fileName){
        String name = filesMap.get(fileName);
        return name == null ? null : Paths.get(tempFolder, name);
    }
}
