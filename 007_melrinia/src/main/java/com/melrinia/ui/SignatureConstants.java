/*
 * Holds a shared HTML fragment: an underlined blank line used as a signature line.
 */
package com.melrinia.ui;

public class SignatureConstants {
    public static final String SIGNATURE_LINE = "<u>____________________</u>";
}
