/*
 * Builds a one-line text summary of a document or reference record from a pattern held in a
 * handler resource; the document and reference variants differ only in which resource they read.
 */
package com.melrinia.sinker.imp.source;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.source.ISubjectSource;
import com.melrinia.pc_banking.engine.Handler;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Источник SubjectSource
 */
public class SubjectSource implements ISubjectSource {

    /**
     * Key of the fallback entry used when the resource has no entry for the requested type.
     */
    private static final String DEFAULT_DOC_PATTERN_NAME = "$doc/default";

    @Override
    public String makeShortDocInfo(String docType, ImportDocument doc) {
        return makeShortInfo(docType, doc, "handlers/short_doc_info");
    }

    @Override
    public String makeShortRefInfo(String name, ImportDocument doc) {
        return makeShortInfo(name, doc, "handlers/short_ref_info");
    }

    private String makeShortInfo(String docType, ImportDocument doc, String resourceName) {
        //noinspection unchecked
        Map<String, Object> docInfos = (Map<String, Object>) Handler.getResource("short_info", resourceName);
        //noinspection unchecked
        Map<String, Object> variantProperties = (Map) docInfos.getOrDefault(docType, docInfos.get(DEFAULT_DOC_PATTERN_NAME));
        String pattern = (String) variantProperties.get("pattern");
        List<?> fields = (List<?>) variantProperties.get("fields");
        String[] args = new String[fields.size()];
        // Each listed field fills the placeholder with the same index, and a missing value becomes
        // "Н/Д". Example: pattern "{0} от {1}" with fields [number, date] and a document holding
        // only number 15 gives "15 от Н/Д".
        for (int i = 0; i < fields.size(); i++) {
            String v = doc.get(fields.get(i));
            args[i] = v != null ? v : "Н/Д";
        }
        // MessageFormat treats single quotes in the pattern as escapes.
        return MessageFormat.format(pattern, (Object[]) args);
    }
}
