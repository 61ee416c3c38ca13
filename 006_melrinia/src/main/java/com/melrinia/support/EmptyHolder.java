/*
 * Package-private class that declares no fields, constructors or methods.
 */
package com.melrinia.support;

class EmptyHolder {
}
