/*
 * An empty package-private class with no members or behavior.
 */
package com.melrinia.security;

class KeyStorageMarker {
}
