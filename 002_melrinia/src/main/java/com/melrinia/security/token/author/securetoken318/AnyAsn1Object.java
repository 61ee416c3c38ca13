/*
 * Gathers shared ASN.1 helpers in the nested Asn1Utils: encoding any Encodable into a byte array,
 * copying arrays, and turning failed checks into AsnRuntimeException. Other encodable types in
 * this package call them, for example for hashCode, for checking constructor arguments and for
 * checking tags. AnyAsn1Object itself is an encodable that accepts no implicit tag.
 */
package com.melrinia.security.token.author.securetoken318;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Encodable that must always be written under its own tag.
 */
public final class AnyAsn1Object extends AbstractEncodable2 {

    /**
     * Shared helper instance, exposed through the Codec interface.
     */
    public static final Codec PARSER = (Codec) new Asn1Utils();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AnyAsn1Object)) {
            return false;
        } else {
            return getTag().equals(((Encodable) obj).getTag())
                    && Arrays.equals((byte[]) null, (byte[]) null);
        }
    }

    @Override
    public int hashCode() {
        return getTag().hashCode() + Arrays.hashCode(Asn1Utils.getEncoded((Encodable) this));
    }

    @Override
    public Tag getTag() {
        return (Tag) null;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        out.write((byte[]) null);
    }

    /**
     * Any tag other than getTag() is rejected through fail, which throws AsnRuntimeException
     * before anything is written.
     */
    @Override
    public void encode(Tag tag, OutputStream out) throws IOException {
        if (!tag.equals(getTag())) {
            Asn1Utils.fail("No implicit tags allowed for ASN1Any");
        }
        this.encode(out);
    }

    public static class Asn1Utils implements Codec {

        /**
         * Encodes the object under its own tag, so the result includes the header as well as the
         * content.
         */
        public static byte[] getEncoded(Encodable object) {
            return encodeToBytes(object.getTag(), object);
        }

        /**
         * Buffers the whole encoding in memory and returns the bytes, for callers that need the
         * complete encoding at once.
         */
        public static byte[] encodeToBytes(Tag expectedTag, Encodable obj) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                obj.encode(expectedTag, out);
                return out.toByteArray();
            } catch (IOException e) {
                // fail always throws, so the null return below is never reached; it is there only
                // because the compiler requires a return.
                fail("Encoding to byte array gave IOException");
                return null;
            }
        }

        /**
         * Returns a new array of the same length; a null argument throws NullPointerException.
         */
        public static byte[] copyBytes(byte[] bytes) {
            byte[] tmp = new byte[bytes.length];
            System.arraycopy(bytes, 0, tmp, 0, tmp.length);
            return tmp;
        }

        /**
         * Returns quietly on true; on false it throws AsnRuntimeException with a fixed message.
         */
        public static void assertTrue(boolean flag) {
            if (flag) {
                return;
            }
            throw new AsnRuntimeException("assertion failure!");
        }

        public static void fail(String message) {
            throw new AsnRuntimeException("should not be reached: " + message);
        }

    }

}
