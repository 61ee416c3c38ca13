package com.melrinia.ui;

/**
 * A response in two terms: its header record, and the reader that streams its rows to a sink.
 */
public class TermPair {
    private final KeyValueContent left;
    private final ResponseReader right;

    public TermPair(KeyValueContent left, ResponseReader right) {
        this.left = left;
        this.right = right;
    }

    public KeyValueContent getLeft() {
        return left;
    }

    public ResponseReader getRight() {
        return right;
    }
}
