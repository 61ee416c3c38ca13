/*
 * Token for a doctype, holding its name, public and system identifiers in growable builders plus a
 * force-quirks flag, with getters that turn the builders into strings.
 */
package com.melrinia.util;

final class DoctypeToken extends Token {

    final StringBuilder name = new StringBuilder();

    final StringBuilder publicIdentifier = new StringBuilder();

    final StringBuilder systemIdentifier = new StringBuilder();

    boolean forceQuirks = false;

    DoctypeToken() {
        super();
        type = StringTags.Doctype;
    }

    /**
     * Clears all three builders and the flag and returns this same instance, not a new object;
     * TreeBuilder.runParser calls it after each token so the token can be reused.
     */
    @Override
    Token copy() {

        reset(name);
        reset(publicIdentifier);
        reset(systemIdentifier);
        forceQuirks = false;
        return this;

    }

    String getName() {
        return name.toString();
    }

    String getPublicIdentifier() {
        return publicIdentifier.toString();
    }

    public String getSystemIdentifier() {
        return systemIdentifier.toString();
    }

    public boolean isForceQuirks() {
        return forceQuirks;
    }
}
