package com.melrinia.util;

/**
 * A set entry under an explicit tag: the value is wrapped in its own constructed element.
 */
class WrappedTaggedEntry extends TaggedEntry {
    public WrappedTaggedEntry(Asn1Tag tag, TaggedEncodable value) {
        super(tag, new TaggedValue(tag, value));
    }
}
