package com.melrinia.util;

/**
 * Has no members, so instances differ only by identity and type.
 */
class EmptyMarker {
}
