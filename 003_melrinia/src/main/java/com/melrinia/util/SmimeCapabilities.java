package com.melrinia.util;

/**
 * SMIMECapabilities ::= SEQUENCE OF SMIMECapability (RFC 5751), the value of the
 * smimeCapabilities signed attribute.
 */
public class SmimeCapabilities extends ASN1Sequence {
}
