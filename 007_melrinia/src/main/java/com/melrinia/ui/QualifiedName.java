/*
 * Holds a function name with an optional prefix, written with "." or "::" as the separator. parse
 * splits off the prefix once. Label and index are carried along, but equals and hashCode use only
 * the prefix and name.
 */
package com.melrinia.ui;

public final class QualifiedName {

    private String name;
    private String prefix;
    private String label;
    private int index;

    public QualifiedName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    String getPrefix() {
        return prefix;
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    String getLabel() {
        return label;
    }

    /**
     * "pkg::fn" becomes prefix "pkg" and name "fn", and "a.b.c" splits at the first dot into "a"
     * and "b.c". A leading dot, or no dot at all, leaves the prefix unchanged.
     */
    void parse() {
        name = name.replaceAll("::", ".");
        int i = name.indexOf(".");
        if (i > 0) {
            prefix = name.substring(0, i);
            name = name.substring(i + 1);
        }
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QualifiedName that = (QualifiedName) o;

        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;
        if (!name.equals(that.name)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = name.hashCode();
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        return result;
    }

    /**
     * Always prints "::" as the separator, so parsing the output again gives the same prefix and
     * name.
     */
    public String toString() {
        return prefix == null ? name : prefix + "::" + name;
    }
}
