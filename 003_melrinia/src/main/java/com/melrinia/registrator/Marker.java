/*
 * Empty package-private class with no members or behaviour.
 */
package com.melrinia.registrator;

class Marker {
}
