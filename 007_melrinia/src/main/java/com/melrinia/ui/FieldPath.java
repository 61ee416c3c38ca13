/*
 * Holds a dotted field path such as a.b.c as a singly linked chain of nodes, one per segment,
 * which parse builds from the last segment backward. Segment names are interned, which is what
 * lets equals compare names with != and still match equal strings; equals then recurses down the
 * rest of the chain. toString rebuilds the dotted form by joining the names.
 */
package com.melrinia.ui;

import java.util.StringTokenizer;

/**
 * Класс, предназначенный для хранения пути к полю объекта. <br>
 * путь представляется цепочкой элементов, разделенных точками, например: eldest-son.eldest-daughter <br>
 */

public class FieldPath {
    private String name = "";
    private FieldPath next = null;

    private FieldPath(String name) {
        this.name = name.intern();
    }

    public String getName() {
        return name;
    }

    /**
     * Если элемент последний в пути, то <br>
     * возвращается null. <br>
     */
    public FieldPath getNext() {
        return next;
    }

    public void setNext(FieldPath next) {
        this.next = next;
    }

    public String toString() {
        return (next == null) ? (name) : (name + '.' + next.toString());
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FieldPath)) return false;

        final FieldPath fieldPath = (FieldPath) obj;

        if (name != fieldPath.name) return false;
        if (next != null ? !next.equals(fieldPath.next) : fieldPath.next != null) return false;

        return true;
    }


    /**
     * Из строки вида eldest-daughter.hobby создает цепочку элементов FieldPath,
     * по одному на каждую часть между точками.
     */
    public static FieldPath parse(String pathname) throws IllegalArgumentException {
        if (pathname.length() == 0) {
            throw new IllegalArgumentException("Syntax Error: field name len==0");
        }
        StringTokenizer tokenizer = new StringTokenizer(pathname, ".");
        int tokenCount = tokenizer.countTokens();
        int pointCount = 0;
        for (int i = 0; i < pathname.length(); i++) {
            if (pathname.charAt(i) == '.') {
                pointCount++;
            }
        }
        // Rejects empty segments: StringTokenizer skips empty tokens, so a leading, trailing or
        // doubled dot leaves fewer tokens than dots plus one, e.g. "a..b" gives 2 tokens and 2
        // dots.
        if (tokenCount != pointCount + 1) {
            throw new IllegalArgumentException("Syntax Error: illegal field name " + pathname);
        }
        String[] fieldPathBlocks = new String[tokenCount];
        for (int i = 0; i < tokenCount; i++) {
            fieldPathBlocks[i] = tokenizer.nextToken();
        }
        FieldPath fieldPath = null;
        // Walking backward lets each new node point to the chain built so far, so the returned
        // head is the first segment.
        for (int i = fieldPathBlocks.length - 1; i >= 0; i--) {
            FieldPath tmpFieldPath = new FieldPath(fieldPathBlocks[i]);
            if (fieldPath == null) {
                fieldPath = tmpFieldPath;
            } else {
                tmpFieldPath.setNext(fieldPath);
                fieldPath = tmpFieldPath;
            }
        }
        return fieldPath;
    }
}
