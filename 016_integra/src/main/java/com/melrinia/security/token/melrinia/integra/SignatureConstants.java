/*
 * Declares an empty final class with no fields or methods.
 */
package com.melrinia.security.token.melrinia.integra;

public final class SignatureConstants {
}
