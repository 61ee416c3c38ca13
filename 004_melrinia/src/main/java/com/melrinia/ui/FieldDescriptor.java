package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.Serializable;

/**
 * Класс описателя поля
 */
public
class FieldDescriptor implements Serializable {
    // Name of the field
    public String name;
    // Comments
    public String comments;
    // Field description
    public String description;
    // Field id
    public String id;
    // Is this field required
    public boolean required;
    // Formatter
    public String formatter;
    // Formatter rule
    public String formatterRule;
    // Restrict allowed characters
    public boolean restrictChars;

    // Parent component descriptor
    final DocumentRecord owner;

    /**
     * Parent initializer
     */
    public
    FieldDescriptor(DocumentRecord owner, XmlElement element) {
        super();
        this.owner  = owner;
        name        = element.getAttribute("name");
        comments    = element.getAttribute("comments");
        id          = element.getAttribute("id");
        description = element.getAttribute("desc");
        formatter   = element.getAttribute("formater");
        formatterRule = element.getAttribute("formater-rule");
        // "required" defaults to true and "restrict-chars" to false when the attributes are
        // absent.
        required    = element.getBooleanAttribute("required", "1", "0", true);
        restrictChars = element.getBooleanAttribute("restrict-chars", "1", "0", false);
    }
}
