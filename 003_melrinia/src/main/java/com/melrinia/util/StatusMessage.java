/*
 * Holds an integer code and a text, printed as "code: text".
 */
package com.melrinia.util;

public class StatusMessage {

    private int code;
    private String text;

    StatusMessage(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * Formats the text with String.format; for example, (3, "%d files", 2) stores "2 files".
     */
    StatusMessage(int code, String text, Object... args) {
        this.text= String.format(text, args);
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + text;
    }
}
