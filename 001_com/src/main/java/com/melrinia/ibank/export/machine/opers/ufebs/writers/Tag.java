package com.melrinia.ibank.export.machine.opers.ufebs.writers;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a UFEBS package: name, attributes in the order added, child elements or text.
 * An attribute with an empty value is not recorded; values and text are kept XML-escaped.
 */
public class Tag {
    private final String name;
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<Tag> children = new ArrayList<>();
    private String content;

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addAttribute(String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            attributes.add(new Attribute(key, escape(value)));
        }
    }

    public boolean containsAttributes() {
        return !attributes.isEmpty();
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void addChild(Tag child) {
        children.add(child);
    }

    public List<Tag> getChildren() {
        return children;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content == null ? null : escape(content);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static class Attribute {
        private final String key;
        private final String value;

        Attribute(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
