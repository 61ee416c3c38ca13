/*
 * Empty package-private class with no fields or methods.
 */
package com.melrinia.support;

class MarkerHolder {}
