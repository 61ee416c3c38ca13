/*
 * Empty package-private class with no members or behavior.
 */
package com.melrinia.crl;

class CrlUtil {
}
