/*
 * Holds an ordered list of entries, each a value with an optional override tag, and writes them as
 * a constructed ASN.1 SET with universal tag 17. encode sorts the encoded elements: by their bytes
 * when the first two entries share a tag, otherwise by tag number. encodeInOrder keeps the order
 * of insertion instead. Many public add, get and insert methods are aliases that delegate to a few
 * core methods, which build TaggedEntry or WrappedTaggedEntry objects. Both encodings leave out
 * entries whose value is null.
 */
package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A SET of tagged values, each of which may carry its own override tag.
 */
public class TaggedValueSet extends EncodableBase {
    public static final Asn1Tag TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 17L);

    /**
     * Both encodings write their header with this constructed kind.
     */
    protected static final TagClass DEFAULT_KIND = TagClass.CONSTRUCTED;

    protected List items = new ArrayList();

    @Override
    public Asn1Tag getTag() {
        return TAG;
    }

    public static TaggedValueSetWriter newWriter() {
        return new TaggedValueSetWriter();
    }

    public static TaggedValueSetReader newReader(Decoder2 src) {
        return new TaggedValueSetReader(src);
    }

    void addEntry(TaggedEntry entry) {
        items.add(entry);
    }

    private void insertEntry(TaggedEntry entry, int position) {
        items.add(position, entry);
    }

    /**
     * An empty set gives true. A null value fails isInstance, so its presence gives false.
     */
    public boolean allInstancesOf(Class cls) {
        for (int i = 0; i < items.size(); i++) {
            if (!cls.isInstance(getValue(i))) {
                return false;
            }
        }
        return true;
    }

    public void addValue(TaggedEncodable value) {
        addEntry(new TaggedEntry(value));
    }

    /**
     * A null value is ignored rather than stored.
     */
    public void addIfPresent(TaggedEncodable value) {
        if (value != null) {
            addValue(value);
        }
    }

    public void addTagged(Asn1Tag tag, TaggedEncodable value) {
        addEntry(new TaggedEntry(tag, value));
    }

    public void addTaggedIfPresent(Asn1Tag tag, TaggedEncodable value) {
        if (value != null) {
            addTagged(tag, value);
        }
    }

    /**
     * Like the other optional adds, this stores nothing for a null value; otherwise it wraps the
     * value under the given tag.
     */
    public void addWrappedTagged(Asn1Tag wContext, TaggedEncodable value) {
        if (value != null) {
            addEntry(new WrappedTaggedEntry(wContext, value));
        }
    }

    // The callers name these operations add/addOptional/get/remove/set as well.
    public void add(TaggedEncodable value) { addValue(value); }

    public void addElement(TaggedEncodable value) { addValue(value); }

    public void addEntry(TaggedEncodable value) { addValue(value); }

    public void add(Asn1Tag tag, TaggedEncodable value) { addTagged(tag, value); }

    public void addOptional(TaggedEncodable value) { addIfPresent(value); }

    public void addOptional(Asn1Tag tag, TaggedEncodable value) { addTaggedIfPresent(tag, value); }

    public void addOptionalTagged(Asn1Tag tag, TaggedEncodable value) { addTaggedIfPresent(tag, value); }

    public void addExplicitOptional(Asn1Tag tag, TaggedEncodable value) { addWrappedTagged(tag, value); }

    public void insert(TaggedEncodable value, int position) { insertValue(value, position); }

    public void addExplicit(Asn1Tag tag, TaggedEncodable value) { addWrappedTagged(tag, value); }

    public void addOptionalExplicit(Asn1Tag tag, TaggedEncodable value) { addWrappedTagged(tag, value); }

    public TaggedEncodable get(int idx) { return getValue(idx); }

    public TaggedEncodable getElement(int idx) { return getValue(idx); }

    public void remove(int idx) { removeAt(idx); }

    /**
     * Always stores a TaggedEntry built from the value alone, like addValue, whatever kind of
     * entry held that index before.
     */
    public void set(TaggedEncodable value, int idx) { items.set(idx, new TaggedEntry(value)); }

    public void insertValue(TaggedEncodable value, int position) {
        insertEntry(new TaggedEntry(value), position);
    }

    public void insertTagged(Asn1Tag tag, TaggedEncodable value, int position) {
        insertEntry(new TaggedEntry(tag, value), position);
    }

    public TaggedEncodable getValue(int idx) {
        return ((TaggedEntry) items.get(idx)).getEntry();
    }

    /**
     * Uses the entry's override tag when it has one, otherwise the value's own tag. With no
     * override and a null value, this throws NullPointerException.
     */
    public Asn1Tag getTagAt(int idx) {
        Asn1Tag override = ((TaggedEntry) items.get(idx)).getOverrideTag();
        if (override == null) {
            return getValue(idx).getTag();
        } else {
            return override;
        }
    }

    /**
     * Linear scan that returns the first entry whose tag equals the argument, or null when none
     * match.
     */
    public TaggedEncodable findValueByTag(Asn1Tag tag) {
        int num = items.size();
        for (int i = 0; i < num; i++) {
            TaggedEntry entry = (TaggedEntry) items.get(i);
            if (entry.getTag().equals(tag)) {
                return entry.getEntry();
            }
        }
        return null;
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public void removeAt(int idx) {
        items.remove(idx);
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dos) throws IOException {
        // Only the first two effective tags are compared, and if they differ every element is
        // ordered by tag number. With zero or one item, byte ordering is used.
        boolean tagsEqualClass = true;
        if (items.size() >= 2) {
            Asn1Tag primary = getTagAt(0);
            Asn1Tag secondary = getTagAt(1);
            if (!primary.equals(secondary)) {
                tagsEqualClass = false;
            }
        }
        int compLen = 0;
        int size = items.size();
        List encoded = new ArrayList(size);
        List encodedTags = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            if (getValue(i) != null) {
                // Each element is fully encoded first so its length can be summed before the
                // header is written. For example, elements of 3 and 5 bytes give compLen 8.
                byte[] encBytes = BerUtil.getEncoded(getTagAt(i), getValue(i));
                compLen += encBytes.length;
                if (tagsEqualClass) {
                    insertSorted(encoded, encBytes);
                } else {
                    insertSortedIndexed(encoded, encBytes,
                        encodedTags, (int)getTagAt(i).getNumber());
                }
            }
        }
        // The header carries the total content length, so an empty set writes a header with length
        // 0 and nothing after it.
        Asn1Object sz = new Asn1Object(tag, DEFAULT_KIND, compLen);
        sz.encodeTo(dos);
        for (int i = 0; i < encoded.size(); i++) {
            dos.write((byte[]) encoded.get(i));
        }
    }

    /**
     * Decodes an instance from a byte array.
     * @param inst template describing the object to decode
     * @param bytes Encoded value as bytes
     * @return the decoded set
     */
    public static TaggedValueSet decode(Decoder2 inst,
            byte[] bytes)
            throws DecodingException {
        return (TaggedValueSet)BerUtil.decode(inst, bytes);
    }

    public void encodeInOrder(Asn1Tag tag, OutputStream dos) throws IOException {
        // Elements are buffered in insertion order because the header needs their total length
        // before any content is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0, size = items.size(); i < size; i++) {
            TaggedEncodable obj = getValue(i);
            if (obj == null) {
                continue;
            }
            obj.encode(getTagAt(i), baos);
        }
        byte[] data = baos.toByteArray();
        Asn1Object sz = new Asn1Object(tag, DEFAULT_KIND, data.length);
        sz.encodeTo(dos);
        dos.write(data);
    }

    /**
     * Keeps the list in ascending byte order, and a new element goes before any existing equal
     * element. For example, inserting [0x04] into [[0x02], [0x05]] compares 1 against 0x02 and -1
     * against 0x05, so it lands at index 1.
     */
    private static void insertSorted(List vector, byte[] elem) {
        int size = vector.size(), i = 0;
        for (i = 0; i < size; i++) {
            if (compareBytes(elem, (byte[]) vector.get(i)) < 1) break;
        }
        vector.add(i, elem);
    }

    /**
     * Keeps parallel lists ordered by ascending tag number, and a new element goes before any
     * existing one with the same number.
     */
    private static void insertSortedIndexed(List vector, byte[] elem,
                List tagvector, int tag) {
        int size = vector.size(), i = 0;
        for (i = 0; i < size; i++) {
            if (tag <= ((Integer)tagvector.get(i)).intValue()) break;
        }
        vector.add(i, elem);
        tagvector.add(i, Integer.valueOf(tag));
    }

    /**
     * Compares bytes as unsigned values, so 0x80 (128) sorts after 0x7F (127). When one array is a
     * prefix of the other, the shorter one sorts first.
     */
    private static int compareBytes(byte[] b1, byte[] b2) {
        int minlen = (b1.length < b2.length ? b1.length : b2.length);
        int i = 0;
        for (i = 0; i < minlen; i++) {
            if ((b1[i] & 0xFF) < (b2[i] & 0xFF)) {
                return -1;
            } else if ((b1[i] & 0xFF) > (b2[i] & 0xFF)) {
                return 1;
            }
        }
        if (b1.length > minlen) {
            Asn1Assert.assertTrue(b2.length == minlen);
            return 1;
        }
        if (b2.length > minlen) {
            Asn1Assert.assertTrue(b1.length == minlen);
            return -1;
        }
        return 0;
    }
}
