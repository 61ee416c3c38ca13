package com.melrinia.security.token.melrinia.integra;

/**
 * Key-value pair for logging.
 *
 */
public final class KeyValue {
    /**
     * Text form of the pair.
     */
    private final String text;

    /**
     * Constructor.
     *
     * @param key    key
     * @param value  value
     */
    public KeyValue(final LogKey key, final Object value) {
        // A null value prints as "KEY=NULL", for example "ALIAS_NAME=NULL", never as an exception.
        if (value == null) {
            text = key + "=" + Operation.NULL;
        } else {
            text = key + "=" + value.toString();
        }
    }

    /**
     * @see Object#toString()
     */
    @Override
    public final String toString() {
        return text;
    }

    /**
     * Get comment string.
     *
     * @param text text
     * @return comment string, started with "#" symbol
     */
    public static String comment(final String text) {
        // Example: comment("x") gives "# x", with a space after the hash.
        return "# " + text;
    }
}
