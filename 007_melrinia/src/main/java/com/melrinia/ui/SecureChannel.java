/*
 * Holds four int constants shared by code that implements or references it.
 */
package com.melrinia.ui;

interface SecureChannel {
    public static final int LOWER_LIMIT = 32764;
    public static final int UPPER_LIMIT = 32770;
    public static final int ENTRY_SIZE = 4;
    public static final int MIN_COUNT = 2;
}
