/*
 * Typesafe enum with two instances, PRIMITIVE and CONSTRUCTED; callers compare them by identity,
 * since equals is not overridden.
 */
package com.melrinia.security.token.author.securetoken318;

public final class EncodingKind {

    public static final EncodingKind PRIMITIVE = new EncodingKind("PRIMITIVE");
    public static final EncodingKind CONSTRUCTED = new EncodingKind("CONSTRUCTED");

    private final String name;

    private EncodingKind(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
