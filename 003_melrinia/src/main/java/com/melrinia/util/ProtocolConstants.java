/*
 * Declares four package-private int constants, two codes and two limits; interface fields are
 * implicitly public, static and final.
 */
package com.melrinia.util;

interface ProtocolConstants
{
    static final int FIRST_CODE  = 4;
    static final int SECOND_CODE = 2;

    static final int FIRST_LIMIT  = 32764;
    static final int SECOND_LIMIT = 32770;
}
