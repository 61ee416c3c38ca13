/*
 * Three content kinds: document, pattern and draft.
 */
package com.melrinia.sinker.core.document;

public enum ContentType
{
    DOCUMENT,
    PATTERN,
    DRAFT
}
