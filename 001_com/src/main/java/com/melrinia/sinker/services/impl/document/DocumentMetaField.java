/*
 * Immutable description of one document field, copied from a ContentField, with an optional list
 * of nested field descriptions so list fields can be sent to clients as a small tree.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.content.ContentField;

import java.util.Collections;
import java.util.List;

public class DocumentMetaField {
    private final int id;
    private final String name;
    private final String description;
    private final String type;
    private final String rule;
    private final boolean required;
    private final boolean excluded;
    private final List<DocumentMetaField> fields;

    public DocumentMetaField(ContentField field) {
        // Passes an empty immutable list, so getFields never returns null for a plain field.
        this(field, Collections.emptyList());
    }

    public DocumentMetaField(ContentField field, List<DocumentMetaField> fields) {
        this.id = field.getId();
        this.name = field.getName();
        this.description = field.getDescription();
        // The type is the field's formatter name and the rule is its format rule; there is no
        // separate type data.
        this.type = field.getFormater();
        this.rule = field.getFormatRule();
        this.required = field.isRequired();
        this.excluded = field.isExcluded();
        // Wraps the given list in a read-only view without copying it, so callers of getFields
        // cannot modify it, but later changes to the original list still show through.
        this.fields = Collections.unmodifiableList(fields);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getRule() {
        return rule;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public List<DocumentMetaField> getFields() {
        return fields;
    }
}
