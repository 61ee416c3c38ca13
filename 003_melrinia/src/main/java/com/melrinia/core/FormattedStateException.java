/*
 * An IllegalStateException whose message String.format builds from a pattern and its arguments.
 */
package com.melrinia.core;

public class FormattedStateException extends IllegalStateException {

    public FormattedStateException(String formatMessage, Object... obj) {
        super(String.format(formatMessage, obj));
    }


}
