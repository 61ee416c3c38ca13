package com.melrinia.security.file.iit;

import java.security.cert.CertificateParsingException;

/**
 * A certificate part that can't be read: the code of the part and the decoding error.
 */
public class CertificateParseException extends CertificateParsingException {
    public CertificateParseException(final int code, final Throwable cause) {
        super("certificate part " + code + " can't be read", cause);
    }
}
