/*
 * Immutable pair of an alias and a key id, compared by value so it can serve as a map or set key.
 * Both fields must be non-null because equals and hashCode dereference them.
 */
package com.melrinia.registrator;

final class NamePair {
    private final String alias;
    private final String keyId;

    NamePair(String alias, String keyId) {
        this.alias = alias;
        this.keyId = keyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NamePair namePair = (NamePair) o;

        // Two pairs are equal only if both the alias and the key id match.
        return alias.equals(namePair.alias) && keyId.equals(namePair.keyId);

    }

    @Override
    public int hashCode() {
        int result = alias.hashCode();
        // Standard 31-multiplier combination that stays consistent with equals.
        result = 31 * result + keyId.hashCode();
        return result;
    }
}
