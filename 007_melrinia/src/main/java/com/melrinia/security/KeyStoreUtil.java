/*
 * Empty package-private class with no members.
 */
package com.melrinia.security;

class KeyStoreUtil
{
}
