/*
 * Enumerates two sides, INSIDE and OUTSIDE, with no further state or behavior.
 */
package com.melrinia.ui;

public enum Side
{

    INSIDE, 
    OUTSIDE;
}
