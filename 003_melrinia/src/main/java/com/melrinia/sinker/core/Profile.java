package com.melrinia.sinker.core;

/**
 * A named profile holding its content as text.
 */
public class Profile {
    public String name;
    public String content;
}
