/*
 * TaggedEncodable wraps another Encodable and always encodes it under the tag taken from that
 * object at construction. The nested EncodableVector collects Codec instances and holds static
 * array helpers: copying, left-padding, packing big-endian ints into bytes, measuring significant
 * length and zeroing. These helpers keep no state.
 */
package com.melrinia.security.token.author.securetoken318;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TaggedEncodable extends AbstractEncodable2 {

    private final Tag tag;
    private final Encodable encodable;

    public TaggedEncodable(Encodable decoratedEncodable) {
        this.tag = decoratedEncodable.getTag();
        this.encodable = decoratedEncodable;
    }

    @Override
    public Tag getTag() {
        return tag;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        encodable.encode(tag, out);
    }

    @Override
    public void encode(Tag expectedTag, OutputStream out) throws IOException {
        // Any tag other than the captured one fails the assertion with AsnRuntimeException.
        AnyAsn1Object.Asn1Utils.assertTrue(expectedTag.equals(tag));
        encodable.encode(tag, out);
    }

    public static class EncodableVector implements Codec {

         private final List elements = new ArrayList();

         /**
          * Each element is stored inside a holder that keeps no reference to it.
          */
         public void addElement(Codec encodable) {
            elements.add(new EncodableHolder(encodable));
         }

        public static int[] copyInts(int[] array) {
            int[] copy = new int[array.length];
            System.arraycopy(array, 0, copy, 0, copy.length);
            return copy;
        }

        public static byte[] copyBytes(byte[] array) {
            byte[] copy = new byte[array.length];
            System.arraycopy(array, 0, copy, 0, copy.length);
            return copy;
        }

        /**
         * Drops leading zero bytes and right-aligns the rest in a zero-filled array of the given
         * length. For example {0,0,1,2} with length 6: ind is 2, and the 2 bytes go to position 4,
         * giving {0,0,0,0,1,2}. If more significant bytes remain than length allows, the
         * destination position is negative and arraycopy throws IndexOutOfBoundsException.
         */
        public static byte[] padBytes(byte[] src, int length) {
            int ind = 0;
                while(ind < src.length && src[ind] == 0) { ++ind; }
                byte[] result = new byte[length];
                System.arraycopy(src, ind, result, length-src.length + ind, src.length - ind);
                return result;
        }

        /**
         * Treats source as big-endian ints (the last int is least significant) and fills result
         * from its end. With {0x01020304, 0x05060708} and dstSize 8, the first loop writes 05..08
         * into positions 4..7, and the second loop writes 01..04 into 0..3. With dstSize 6, the
         * high bytes 01 and 02 are dropped.
         */
        public static byte[] intsToBytes(int[] source, int dstSize) {
            int srcInd = source.length - 1;
            int dstInd = dstSize - 1;
            byte[] result = new byte[dstSize];
            // Stops while source[0] is still unwritten, or when fewer than four destination bytes
            // remain.
            while (srcInd > 0 && dstInd >= 3) {
                int v = source[srcInd--];
                result[dstInd--] = (byte) v;
                result[dstInd--] = (byte) (v >>> 8);
                result[dstInd--] = (byte) (v >>> 16);
                result[dstInd--] = (byte) (v >> 24);
            }

            // Writes up to four bytes of the int at srcInd, lowest byte first, so a short
            // destination keeps only the low-order bytes.
            for (int i = 0; dstInd >= 0 && i < 32; i += 8) {
                result[dstInd--] = (byte) (source[srcInd] >>> i);
            }

            while (dstInd >= 0) {
                result[dstInd--] = 0;
            }

            return result;
        }

        /**
         * Counts from the first nonzero element: {0,0,5} gives 1. An all-zero array also gives 1
         * because the scan stops at the last element, and an empty array gives 0.
         */
        public static int getSignificantLength(int[] src) {
            int i = 0;
            int l = src.length - 1;
            while (i < l && src[i] == 0) { ++i; }
            return 1 + l - i;
        }

        public static int getSignificantLength(byte[] src) {
            int i = 0;
            int l = src.length - 1;
            while (i < l && src[i] == 0) { ++i; }
            return 1 + l - i;
        }

        /**
         * A null array is allowed and does nothing.
         */
        public static void clearLongs(long[] array) {
            if (array != null) {
                for (int i = array.length - 1; i >= 0; --i) {
                    array[i] = 0;
                }
            }
        }

        static final class EncodableHolder {

            public EncodableHolder(Codec encodable) { }

        }

    }

}
