package com.melrinia.security.token.author.securetoken318;

/**
 * ASN.1 tag: a tag class and a tag number.
 */
public final class Tag {
    /**
     * The tag's number, starting at zero.
     */
    private final long value;

    /**
     * The class of tag.
     */
    private final TagClass mode;

    /**
     * Construct a tag with the given number and particular class.
     */
    public Tag(TagClass iclass, long number) {
        this.mode = iclass;
        this.value = number;
    }

    /**
     * Construct a tag with a specific number and the class CONTEXT-SPECIFIC.
     */
    private Tag(long number) {
        this(TagClass.CONTEXT_SPECIFIC, number);
    }

    /**
     * Cache of small context-specific tag instances.
     */
    private static final Tag[] cache = new Tag[10];
    static {
        for (int i = 0; i < cache.length; ++i)
            cache[i] = new Tag(i);
    }

    /**
     * Return a CONTEXT-SPECIFIC tag with the given number, reusing cached
     * instances for small numbers.
     */
    public static Tag forNumber(long number) {
        final Tag result;
        if (number >= 0 && number < cache.length)
            result = cache[(int) number];
        else
            result = new Tag(number);
        return result;
    }

    /**
     * The class of this tag.
     */
    public TagClass getTagClass() {
        return this.mode;
    }

    /**
     * The numeric component of this tag.
     */
    public long getNumber() {
        return this.value;
    }

    /**
     * The default class, UNIVERSAL.
     */
    private static TagClass defaultClass = TagClass.UNIVERSAL;

    /**
     * A null tag: number 0 in the default class.
     */
    private static Tag nullTag = new Tag(defaultClass, 0);

    /**
     * Produce an identifier that is helpful for debugging.
     */
    @Override
    public String toString() {
        return "" + this.mode + ' ' + this.value;
    }

    /**
     * Return a hash code for this object, consistent with {@link #equals}.
     */
    @Override
    public int hashCode() {
        // For example, CONTEXT-SPECIFIC 3 hashes to 2*131 + 3 = 265. Numbers beyond int range are
        // truncated, but equal tags still hash equally.
        return this.mode.getValue() * 131 + (int) this.value;
    }

    /**
     * Returns true if that is a tag with the same class and number.
     */
    @Override
    public boolean equals(Object that) {
        if (!(that instanceof Tag))
            return false;
        final Tag tag = (Tag) that;
        // Classes compare by identity. This works because only the four static constants can be
        // created, since the constructors are private.
        return this.value == tag.value && this.mode == tag.mode;
    }

    /**
     * The class of a tag: UNIVERSAL, APPLICATION, CONTEXT-SPECIFIC or PRIVATE.
     */
    public static final class TagClass {
        /**
         * The numeric value of the class.
         */
        private int value;

        /**
         * A label for this enumeration value.
         */
        private String label;

        private TagClass() {
        }

        /**
         * Construct a new ASN.1 tag class.
         */
        private TagClass(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Return the corresponding numerical value.
         */
        public final int getValue() {
            return this.value;
        }

        /**
         * Return the label of this class.
         */
        @Override
        public final String toString() {
            return this.label;
        }

        /**
         * Universal tag class.
         */
        public static final TagClass UNIVERSAL = new TagClass(0, "UNIVERSAL");

        /**
         * Application tag class.
         */
        public static final TagClass APPLICATION = new TagClass(1,
                "APPLICATION");

        /**
         * Context specific tag class.
         */
        public static final TagClass CONTEXT_SPECIFIC = new TagClass(
                2, "CONTEXT-SPECIFIC");

        /**
         * Private tag class.
         */
        public static final TagClass PRIVATE = new TagClass(
                3, "PRIVATE");
    }
}
