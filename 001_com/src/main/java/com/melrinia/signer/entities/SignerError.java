/*
 * Mutable error record with public code and message fields and no behaviour.
 */
package com.melrinia.signer.entities;

public class SignerError {
    public int code;
    public String message;
}
