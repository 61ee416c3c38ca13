/*
 * Declares an empty package-private class with no declared members.
 */
package com.melrinia.net.gsl;

class EmptyStub {
}
