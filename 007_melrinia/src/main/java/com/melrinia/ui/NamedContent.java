/*
 * Holds a name, a type and a byte payload. `toString` shows all three, decoding the payload as
 * UTF-8.
 */
package com.melrinia.ui;

public class NamedContent {

    private String name;
    private String type;
    private byte[] content;

    NamedContent(final String name, final String type, final byte[] content) {
        this.name = name;
        this.type = type;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Any decoding failure, such as a null payload, is swallowed, leaving the result null.
        String res = null;
        try {
            res = "name=" + name + "\ntype=" + type + "\ncontent=" + new String(content, "UTF-8");
        } catch (Exception e) {
        }
        return res;
    }
}
