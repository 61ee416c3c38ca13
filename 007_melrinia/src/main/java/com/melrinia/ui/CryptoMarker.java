/*
 * Declares an empty package-private interface that has no members to implement.
 */
package com.melrinia.ui;

interface CryptoMarker {}
