/*
 * Simple name and value pair with public fields and no behaviour.
 */
package com.melrinia.sinker.core;

public class SystemProperty {
    public String name;
    public String value;
}
