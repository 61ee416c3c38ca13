/*
 * Gathers document type metadata for clients. For each type it adds the "doc/" prefix and loads
 * the ContentMeta definition. It then flattens the meta section into a name-to-value map, reads a
 * short-info pattern from the "short_info" resource, and checks the offline Jasper form registry
 * for a print form. All of this goes into one DocumentMetaResponse.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.ibank.print.util.JasperFormInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.MetaSectionField;
import com.melrinia.sinker.export.OfflineJasperFormContainer;
import com.melrinia.sinker.services.impl.document.model.ShortDocInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DocumentServiceMetaHelper {
    /**
     * Key of the fallback entry in the short_info resource, used when a document type has no entry
     * of its own.
     */
    private static final String DEFAULT_DOC_PATTERN_NAME = "$doc/default";

    /**
     * The result matches docTypes in order and size, with one response per entry, duplicates
     * included.
     */
    List<DocumentMetaResponse> getDocumentMetas(List<String> docTypes) {
        List<DocumentMetaResponse> documentMetaResponses = new ArrayList<>();

        for (String docType : docTypes) {
            DocumentMetaResponse documentMeta = getDocumentMeta(docType);
            documentMetaResponses.add(documentMeta);
        }

        return documentMetaResponses;
    }

    DocumentMetaResponse getDocumentMeta(String docType) {
        String documentType = "doc/" + docType;
        ContentMeta meta = ContentConverter.getDocDef(documentType);
        Map<String, String> metaFields = new HashMap<>();

        for (MetaSectionField field : meta.getMetaSection().getFields()) {
            // A field marked as a field name stores the name of the referenced field; any other
            // field stores its literal value. If two fields share a name, the last one wins.
            metaFields.put(field.getName(), field.isFieldName() ? field.getFieldName() : field.getValue());
        }

        return new DocumentMetaResponse(metaFields, meta, getShortInfo(documentType),
                                                                hasDocumentPrintForm(documentType));
    }

    private boolean hasDocumentPrintForm(String docType) {
        JasperFormInfo jasperInfo = new OfflineJasperFormContainer().getJasperFormsInfo().get(docType);
        // A print form counts as present if the type has a Jasper entry with both an entity name
        // and a form name, or at least one related form.
        return jasperInfo != null && (
                (jasperInfo.getEntityName() != null && jasperInfo.getFormName() != null) ||
                        !jasperInfo.getRelatedForms().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private ShortDocInfo getShortInfo(String docType) {
        Map<String, Object> resource = (Map<String, Object>) Handler.getResource("short_info", "handlers/short_doc_info");
        // The full "doc/..." string is the lookup key; a type with no entry falls back to the
        // "$doc/default" entry.
        Map<String, ?> config = (Map<String, ?>) resource.getOrDefault(docType, resource.get(DEFAULT_DOC_PATTERN_NAME));
        String pattern = (String) config.get("pattern");
        List<String> fields = (List<String>) config.get("fields");
        // The configured field names are copied into an array for ShortDocInfo, keeping their
        // resource order.
        return new ShortDocInfo(pattern, fields.toArray(new String[0]));
    }
}
