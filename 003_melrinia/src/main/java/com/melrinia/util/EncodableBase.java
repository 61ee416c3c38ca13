/*
 * Gives TaggedEncodable types equality and hashing based on their BER-encoded bytes, obtained
 * through BerUtil. Both encode methods use the type's own getTag.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class EncodableBase implements TaggedEncodable
{
    @Override
    public boolean equals (Object o) {
        if (!(o instanceof TaggedEncodable)) {
            return false;
        }
        TaggedEncodable tb = (TaggedEncodable) o;
        // Any TaggedEncodable with identical encoded bytes counts as equal, even one of another
        // class. Null or a non-encodable object returns false before anything is encoded.
        return Arrays.equals (BerUtil.getEncoded (this), BerUtil.getEncoded (tb));
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes that equals compares, so equal objects get equal hashes.
        return 31 + Arrays.hashCode (BerUtil.getEncoded (this));
    }

    @Override
    public byte[] encode () {
        return BerUtil.getEncoded (getTag (), this);
    }

    @Override
    public void encode (OutputStream target) throws IOException {
        encode (getTag (), target);
    }
}
