package com.melrinia.sinker.core;

/**
 * The version of a structured payment reference the client holds, by reference name.
 */
public class ClientRefsRegistry {
    public String name;
    public int version;
}
