/*
 * Base class for keys identified only by their name. Equality and hashing use the name alone, and
 * toString returns it.
 */
package com.melrinia.support;

abstract class NameKey {

    final private String name;

    NameKey(final String name) {
        DebugLog.notNull((Object) name);
        this.name = name;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For the name "a" this gives 31 * 1 + 97 = 128; a null name would give 31.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so two different subclasses holding the same name are not
        // equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NameKey other = (NameKey) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * @see Object#toString
     */
    @Override
    public String toString() {
        return this.name;
    }
}
