/*
 * Empty package-private class with no fields or methods.
 */
package com.melrinia.util;

class Placeholder {
}
