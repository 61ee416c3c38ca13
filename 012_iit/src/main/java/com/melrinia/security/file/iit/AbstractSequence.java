package com.melrinia.security.file.iit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the certificate's SEQUENCE types: the SEQUENCE tag and a logger named after the class
 * passed in.
 */
public abstract class AbstractSequence extends ASN1Structure {
    private final Logger logger;

    protected AbstractSequence(final Class clazz) {
        logger = LoggerFactory.getLogger(clazz);
    }

    protected final void logInfo(final String message) {
        logger.info(message);
    }

    @Override
    public TypeTag tag() {
        return Asn1Stream.defaultTag;
    }
}
