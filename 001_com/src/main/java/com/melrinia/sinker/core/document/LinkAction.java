/*
 * Two link operations: adding a link or removing one.
 */
package com.melrinia.sinker.core.document;

public enum LinkAction
{
    ADD,
    REMOVE
}
