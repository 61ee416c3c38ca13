/*
 * Declares an empty package-private class with no members of its own.
 */
package com.melrinia.util;

class Placeholder4
{
}
