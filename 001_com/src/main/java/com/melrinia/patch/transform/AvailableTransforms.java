/*
 * Holds the string constants naming the copy, delete and jjd transforms.
 */
package com.melrinia.patch.transform;

/**
 * Simple class with constants
 */
public class AvailableTransforms
{
    public static final String COPY = "";
    public static final String DELETE = "-";
    public static final String JOJODIFF = "jjd";
}
