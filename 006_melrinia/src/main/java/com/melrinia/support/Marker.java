/*
 * Empty package-private class; it declares no fields or methods.
 */
package com.melrinia.support;

class Marker {

}
