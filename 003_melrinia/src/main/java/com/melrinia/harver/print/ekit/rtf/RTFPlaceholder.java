/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.melrinia.harver.print.ekit.rtf;

class RTFPlaceholder {
}
