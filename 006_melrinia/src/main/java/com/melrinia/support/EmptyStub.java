/*
 * Lifecycle implementation that declares no members of its own.
 */
package com.melrinia.support;

public class EmptyStub implements Lifecycle {
}
