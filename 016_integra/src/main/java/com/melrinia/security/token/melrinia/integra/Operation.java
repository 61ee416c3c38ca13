/*
 * Names the operations and values that appear in log entries. KeyValue writes NULL in place of a
 * null value, so that constant must stay.
 */
package com.melrinia.security.token.melrinia.integra;

/**
 * Contains logging operations.
 *
 */
public enum Operation {
    CERT_REQ_GEN,
    GEN_KEY_PAIR,
    LIST,
    CERT_GEN,
    SIGN_REQ,
    IMPORT,
    EXPORT,
    DELETE,
    FORMAT,
    CREATE_CRL,
    ADD_REVCERT,
    PRIV_KEY_ENTRY,
    SECR_KEY_ENTRY,
    TRUST_CERT_ENTRY,
    UNKNOWN,
    TRUE,
    FALSE,
    MERGE_CRLS,
    DELTA,
    FULL,
    SEARCH_REV,
    NULL,
    RESOURCE_LOAD,
    ERROR,
    OCSP_REQUEST,
    START
}
