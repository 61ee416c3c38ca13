/*
 * Declares an empty package-private class that can only be used from within com.melrinia.util.
 */
package com.melrinia.util;

class EmptyHolder
{
}
