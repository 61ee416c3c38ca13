/*
 * Empty package-private class with no fields, methods or behaviour.
 */
package com.melrinia.util;

class Placeholder2 {
}
