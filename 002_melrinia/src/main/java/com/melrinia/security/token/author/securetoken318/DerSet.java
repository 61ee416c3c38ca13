package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.author.securetoken318.AnyAsn1Object.Asn1Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * DER SET encoder. This implementation uses a definite length
 * encoding on all encoded output.
 */
public class DerSet extends AbstractEncodable2 {
    /**
     * The SET tag.
     */
    private static Tag tag = new Tag(
            Tag.TagClass.UNIVERSAL, 17);

    @Override
    public Tag getTag() {
        return tag;
    }

    /**
     * The encoding form.
     */
    private static EncodingKind form = EncodingKind.CONSTRUCTED;

    /**
     * The components of this set, wrapped in {@link Element}.
     */
    private List elements = new ArrayList();

    /**
     * Add an element.
     */
    public final void add(Encodable element) {
        // Elements are wrapped in insertion order. That order is what SEQUENCE encoding and the
        // tag-ordering tie-break rely on.
        Element wrapper = new Element(element);
        this.elements.add(wrapper);
    }

    /**
     * Add an element, if it is not {@code null}.
     */
    public final void addOptional(Encodable elt) {
        // Absent optional elements are dropped here, so they never reach the encoding.
        if (null != elt) {
            add(elt);
        }
    }

    /**
     * Return the component.
     */
    private Encodable getElement(int i) {
        return ((Element) this.elements.get(i)).getElement();
    }

    /**
     * Returns the element tag, which is the element's own tag.
     */
    private Tag getElementTag(int i) {
        final Element element =
                (Element) this.elements.get(i);
        final Tag result;
        // The condition is always true, so the element's own default tag is always used.
        if (null == null) {
            result = getElement(i).getTag();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Encode this element. Elements are sorted by their encodings if the first
     * two tags are equal, otherwise by tag number.
     */
    @Override
    public void encode(Tag h, OutputStream out) throws IOException {
        final boolean onlyOneTag;
        // The sort mode is chosen from the first two elements only. If their tags are equal, or
        // there are fewer than two elements, all encodings are sorted by bytes. Otherwise they are
        // ordered by tag number, even if later elements share a tag.
        if (this.elements.size() < 2) {
            onlyOneTag = true;
        } else if (getElementTag(0).equals(getElementTag(1))) {
            onlyOneTag = true;
        } else {
            onlyOneTag = false;
        }

        final int numElements = this.elements.size();
        int contentLength = 0;
        final List encodings = new ArrayList(numElements);
        final List<Integer> orderList = new ArrayList<Integer>(numElements);
        for (int i = 0; i < numElements; ++i) {
            // A null element adds nothing to the content or to the length.
            if (getElement(i) != null) {
                byte[] encoded = Asn1Utils.encodeToBytes(
                        getElementTag(i), getElement(i));
                contentLength += encoded.length;
                if (onlyOneTag) {
                    insertSorted(encodings, encoded);
                } else {
                    // The tag number is truncated to int for ordering. Elements with equal numbers
                    // are inserted before the earlier ones, so ties come out in reverse insertion
                    // order.
                    insertOrdered(encodings, encoded, orderList, (int) getElementTag(i).getNumber());
                }
            }
        }

        // The header needs the total content length, so every element must be encoded before
        // anything is written.
        final DerHeader header = new DerHeader(h, form,
                contentLength);
        header.encode(out);
        for (int i = 0; i < encodings.size(); ++i) {
            out.write((byte[]) encodings.get(i));
        }
    }

    /**
     * Encode this field, with the given tag, without sorting the fields. This
     * method is used by {@link DerSequence}.
     */
    public final void encodeUnsorted(Tag h, OutputStream out)
            throws IOException {
        // Contents are buffered first so the definite length is known before the header is
        // written.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final int numElements = this.elements.size();
        for (int i = 0; i < numElements; ++i) {
            final Encodable element;
            if ((element = getElement(i)) != null) {
                element.encode(getElementTag(i), buffer);
            }
        }
        final byte[] content = buffer.toByteArray();

        final DerHeader header = new DerHeader(h, form,
                content.length);
        header.encode(out);
        out.write(content);
    }

    /**
     * Insert an encoded set member into a list of encoded members in
     * lexicographic order of unsigned bytes.
     */
    private static void insertSorted(final List encodings, byte[] encoding) {
        int i;
        // Linear insertion sort over unsigned bytes, quadratic in the element count. When one
        // encoding is a prefix of another, the shorter one sorts first.
        for (i = 0; i < encodings.size(); ++i) {
            final byte[] compareTo = (byte[]) encodings.get(i);
            final byte[] a = encoding;
            final byte[] b = compareTo;
            final int max = a.length < b.length ? a.length : b.length;
            int result = 0;
            {
                for (int j = 0; j < max; ++j) {
                    if ((a[j] & 0xFF) < (b[j] & 0xFF)) {
                        result = -1;
                        break;
                    } else if ((a[j] & 0xFF) > (b[j] & 0xFF)) {
                        result = 1;
                        break;
                    }
                }
                final int byteCompareResult = result;
                if (byteCompareResult == 0) {
                    if (a.length > b.length) {
                        Asn1Utils.assertTrue(b.length == max);
                        result = 1;
                    } else if (b.length > a.length) {
                        Asn1Utils.assertTrue(a.length == max);
                        result = -1;
                    }
                }
            }
            // A new encoding equal to an existing one is placed before it.
            if (result <= 0) {
                break;
            }
        }
        // now i is the correct insertion point, so insert encoding there
        encodings.add(i, encoding);
    }

    /**
     * Insert an encoded set member into a list of encoded members,
     * ordered by tag number
     */
    private static void insertOrdered(final List encodings, byte[] encoding, List<Integer> orderList, int number) {
        int i;
        for (i = 0; i < encodings.size(); ++i) {
            // orderList runs parallel to encodings. Both must be inserted at the same index to
            // stay aligned.
            if (number <= orderList.get(i)) {
                break;

            }
        }
        // now i is the correct insertion point, so insert encoding there
        encodings.add(i, encoding);
        orderList.add(i, number);
    }

    /**
     * Wrapper for a set element.
     */
    final static class Element {
        private final Encodable element;

        public Element(Encodable element) {
            this.element = element;
        }

        public final Encodable getElement() {
            return this.element;
        }
    }
}
