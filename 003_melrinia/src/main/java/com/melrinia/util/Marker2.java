/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.melrinia.util;

class Marker2 {}
