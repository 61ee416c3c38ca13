/*
 * Declares a package-private class with no fields or methods.
 */
package com.melrinia.ui;

class EmptyHolder {}
