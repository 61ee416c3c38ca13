/*
 * Holds one system property as a name and value pair.
 */
package com.melrinia.sinker.core;

/**
 * Значение системного свойства.
 */

public class SystemProperty extends JeevesOrm
{
    public String name;
    public String value;
}
