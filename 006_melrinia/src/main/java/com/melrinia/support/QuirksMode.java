/*
 * Three document quirks modes, with helpers to copy the constants or look one up by exact name.
 */
package com.melrinia.support;

public enum QuirksMode {
    noQuirks,
    quirks,
    limitedQuirks;

    public static QuirksMode[] cloneValues(){
        return values().clone();
    }

    public static QuirksMode fromName(String name){
        return Enum.valueOf(QuirksMode.class, name);
    }
}
