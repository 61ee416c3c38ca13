package com.melrinia.util;

/**
 * Has no members and is not referenced by the other classes in this file.
 */
class EmptyPlaceholder {
}
