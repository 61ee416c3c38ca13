package com.melrinia.sinker.query;

import com.melrinia.sinker.SinkerException;

/**
 * A client query that can not be read: an unknown field, operator or an unclosed value.
 */
public class QueryException extends SinkerException {

    public QueryException(String message) {
        super(4, message);
    }
}
