/*
 * ASN.1 value of unrestricted type that plugs into the AbstractEncodable2 encoding scheme. Two
 * objects are equal when their tags are equal. The hash also folds in the object's DER bytes,
 * which DerEncoder.encode obtains by calling back into encode(Tag, OutputStream) on a fresh
 * in-memory stream.
 */
package com.melrinia.security.token.melrinia.ibank2key10;

import com.melrinia.security.token.author.securetoken318.AbstractEncodable2;
import com.melrinia.security.token.author.securetoken318.Codec;
import com.melrinia.security.token.author.securetoken318.Tag;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** ASN.1 object of any type. */
public final class Asn1Any extends AbstractEncodable2 {

    /**
     * Shared DerEncoder exposed through the Codec interface.
     */
    public static final Codec ENCODER = new DerEncoder();

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Asn1Any)) {
            return false;
        }
        Asn1Any other = (Asn1Any) o;
        if (other.getTag().equals(getTag()) && Arrays.equals((byte[])null, (byte[])null)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getTag().hashCode() + Arrays.hashCode(DerEncoder.encode(this));
    }
    @Override
    public Tag getTag() {
        return null;
    }

    @Override
    public void encode(OutputStream s) throws IOException {
        s.write(null);
    }

    @Override
    public void encode(Tag t, OutputStream s) throws IOException {
        if (!t.equals(null)) {
            DerEncoder.fail("No implicit tags allowed for ASN1Any");
        }

        s.write(null);
    }
}
