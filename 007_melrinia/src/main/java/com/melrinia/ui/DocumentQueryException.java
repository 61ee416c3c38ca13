package com.melrinia.ui;

import com.melrinia.util.ChainedException;

/**
 * A document query that can not be read; the message is the text of a Messages key with its
 * arguments.
 */
public class DocumentQueryException extends ChainedException {

    public DocumentQueryException(String key) {
        super(Messages.getMessage(key));
    }

    public DocumentQueryException(String key, Object[] params) {
        super(Messages.getMessage(key, params));
    }
}
