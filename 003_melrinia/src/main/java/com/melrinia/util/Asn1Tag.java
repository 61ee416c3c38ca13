/*
 * Immutable ASN.1 tag made of a tag class and a number, compared by both. valueOf shares one
 * instance for each context-specific number 0 to 9 and allocates a new tag for any other number.
 */
package com.melrinia.util;

public class Asn1Tag {

    private final long number;
    private final Asn1TagClass tagClass;

    public static final Asn1TagClass UNIVERSAL = Asn1TagClass.UNIVERSAL;

    public static final Asn1TagClass APPLICATION = Asn1TagClass.APPLICATION;

    public static final Asn1TagClass CONTEXT_SPECIFIC = Asn1TagClass.CONTEXT_SPECIFIC;

    public static final Asn1TagClass PRIVATE = Asn1TagClass.PRIVATE;

    /**
     * ZERO is universal class, so it is not equal to valueOf(0), which is context-specific.
     */
    public final static Asn1Tag ZERO = new Asn1Tag(UNIVERSAL, 0L);
    public final static Asn1Tag DEFAULT = ZERO;
    private static final int CACHE_SIZE = 10;
    private static final Asn1Tag[] CACHE = new Asn1Tag[CACHE_SIZE];

    static {
        // The one-argument constructor makes each cached tag context-specific.
        for (int i = 0; i < CACHE_SIZE; ++i)
            CACHE[i] = new Asn1Tag(i);
    }

    public Asn1Tag(Asn1TagClass tagClz, long tagNum) {
        tagClass = tagClz;
        number = tagNum;
    }

    public Asn1Tag(long tagNum) {
        this(CONTEXT_SPECIFIC, tagNum);
    }

    /**
     * Because instances are shared only for 0 to 9, compare tags with equals, not ==.
     */
    public static Asn1Tag valueOf(long tagNum) {
        return (tagNum >= 0 && tagNum < CACHE_SIZE)
                ? CACHE[(int) tagNum] : new Asn1Tag(tagNum);
    }

    public Asn1TagClass getTagClass() {
        return tagClass;
    }

    public long getNumber() {
        return number;
    }

    public int hashCode() {
        // The (int) cast keeps only the low 32 bits of the number. Example: a class value v with
        // number 5 hashes to v*131+5.
        return tagClass.getValue() * 131 + (int) number;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Asn1Tag))
            return false;
        final Asn1Tag tag = (Asn1Tag) obj;
        return number == tag.number && tagClass == tag.tagClass;
    }

    public String toString() {
        return tagClass + " " + number;
    }
}
