package com.melrinia.security.provider;

/**
 * Orders byte arrays so they can serve as sorted-map keys; tag takes no part in the comparison.
 */
final class ByteArrayKey implements Comparable {
        byte[] bytes;
        int tag;

        ByteArrayKey(byte[] bytes, int tag){
            this.bytes = bytes;
            this.tag = tag;
        }

        // orders by length first, then by signed byte values
        @Override
        public final int compareTo(Object other){
            ByteArrayKey o = (ByteArrayKey)other;
            byte[] mine = bytes;
            byte[] theirs = o.bytes;

            int len = mine.length;
            if (theirs.length != len){
                // Shorter arrays sort first: lengths 3 and 5 give -2 whatever the contents.
                return len - theirs.length;
            }
            for (int i = 0; i < len; ++i){
                if (mine[i] != theirs[i]){
                    // Bytes are signed, so 0x80 (-128) sorts before 0x01.
                    return (mine[i] - theirs[i]);
                }
            }
            return 0;
        }
    }
