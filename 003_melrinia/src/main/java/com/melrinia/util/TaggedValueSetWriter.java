package com.melrinia.util;

/**
 * Builder handed out by TaggedValueSet.newWriter(); no caller adds to it yet.
 */
public class TaggedValueSetWriter {
}
