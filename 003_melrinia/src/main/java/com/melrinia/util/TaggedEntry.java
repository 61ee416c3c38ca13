/*
 * Pairs an encodable entry with an optional tag. getTag prefers that tag and otherwise asks the
 * entry; getOverrideTag returns it raw, null when none was given.
 */
package com.melrinia.util;

class TaggedEntry {
    private Asn1Tag     tag;
    private final TaggedEncodable entry;

    public TaggedEntry(TaggedEncodable entry) {
        this.entry = entry;
    }

    public TaggedEntry(Asn1Tag tag, TaggedEncodable entry) {
        this.entry = entry;
        this.tag = tag;
    }

    public TaggedEncodable getEntry() {
        return entry;
    }

    public Asn1Tag getTag() {
        return (tag == null) ? entry.getTag() : tag;
    }

    public Asn1Tag getOverrideTag() {
        return tag;
    }
}
