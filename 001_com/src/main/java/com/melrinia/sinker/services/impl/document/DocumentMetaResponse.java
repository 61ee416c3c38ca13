/*
 * Builds the description of one document type from its ContentMeta: the flattened meta section
 * map, the type and description, a field tree, the short-info pattern and a print-form flag. The
 * constructor walks the meta fields in order and passes each through createDocumentMetaField. That
 * method expands list fields one level, using the record meta named after the field.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.services.impl.document.model.ShortDocInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentMetaResponse {
    private final Map<String, String> metaFields;
    private final String type;
    private final String description;
    private final List<DocumentMetaField> fields;
    private final ShortDocInfo shortDocInfo;
    private final boolean printForm;

    public DocumentMetaResponse(Map<String, String> metaFields, ContentMeta meta, ShortDocInfo shortDocInfo,
                                boolean printForm) {
        // The map is stored as given and is not copied.
        this.metaFields = metaFields;
        this.type = meta.getType();
        this.description = meta.getDescription();
        // Response fields keep the order of meta.getFields(). This ArrayList is mutable and
        // getFields returns it directly.
        this.fields = new ArrayList<>();
        for (ContentField field : meta.getFields()) {
            this.fields.add(createDocumentMetaField(field, meta));
        }
        this.shortDocInfo = shortDocInfo;
        this.printForm = printForm;
    }

    private DocumentMetaField createDocumentMetaField(ContentField field, ContentMeta meta) {
        // A list field takes its children from the record meta of the same name. The children are
        // built with the single-argument constructor, so nesting stops at one level even if a
        // child is itself a list field.
        if (field.isListField()) {
            List<DocumentMetaField> listFields = new ArrayList<>();
            for (ContentField listField : meta.getRecordMeta(field.getName()).getFields()) {
                listFields.add(new DocumentMetaField(listField));
            }
            return new DocumentMetaField(field, listFields);
        }
        return new DocumentMetaField(field);
    }

    public Map<String, String> getMetaFields() {
        return metaFields;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public List<DocumentMetaField> getFields() {
        return fields;
    }

    public ShortDocInfo getShortDocInfo() {
        return shortDocInfo;
    }

    public boolean isPrintForm() {
        return printForm;
    }
}
