/*
 * Declares an empty package-private class with no members.
 */
package com.melrinia.util;

class EmptyMarker {

}
