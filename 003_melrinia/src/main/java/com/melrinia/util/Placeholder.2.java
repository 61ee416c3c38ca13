package com.melrinia.util;

/**
 * Has no fields or behaviour of its own.
 */
class Placeholder {

    Placeholder() {
    }
}
