/*
 * Builds a SinkerException with the fixed first argument 4 and a message looked up by name in
 * Messages, optionally formatted with parameters.
 */
package com.melrinia.util;

import com.melrinia.sinker.SinkerException;

public class FormattedSinkerException extends SinkerException {

    public FormattedSinkerException(String messageName) {
        super(4, Messages.getMessage(messageName));
    }

    public FormattedSinkerException(String messageName , Object[] params) {
        super(4, Messages.getMessage(messageName, params));
    }
}
