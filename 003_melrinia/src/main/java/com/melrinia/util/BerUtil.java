package com.melrinia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class containing auxiliary static methods used by other classes within this package.
 */
public final class BerUtil
{

    /**
     * Returns a BER-encoded array of bytes for a given object. If an {@code IOException} occurs during encoding, it is
     * reported through {@link Asn1Assert#fail(String)} and {@code null} is returned.
     * 
     * @param obj an object to encode
     * @return a byte array which contains a BER-encoded object
     */
    public static byte[] getEncoded(TaggedEncodable obj)
    {
        // Uses the object's own tag; the two-argument form allows an implicit tag override.
        return getEncoded(obj.getTag(), obj);
    }

    /**
     * Returns a BER-encoded array of bytes for a given object with the specified tag. If an {@code IOException}
     * occurs during encoding, it is reported through {@link Asn1Assert#fail(String)} and {@code null} is returned.
     * 
     * @param obj an object to encode
     * @param tag the <strong>Asn1Tag</strong> object to be used for the identifier octets of this object
     * @return a byte array which contains a BER-encoded object
     */
    public static byte[] getEncoded(Asn1Tag tag, TaggedEncodable obj)
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            obj.encode(tag, stream);
            return stream.toByteArray();
        }
        catch (IOException exception)
        {
            // Asn1Assert.fail reports the failure; if it returns, the caller gets null instead of
            // an exception.
            Asn1Assert.unreachable("Encoding to byte array gave IOException");
        }

        return null;
    }

    /**
     * Decodes an object from the byte array.
     * 
     * @param decoder decoder to use for decoding the object
     * @param encoding the byte array to decode an object from
     * @return a decoded object
     * @throws DecodingException if the decoder fails
     */
    public static TaggedEncodable decode(Decoder2 decoder, byte[] encoding)
        throws DecodingException
    {
        try
        {
            // A ByteArrayInputStream raises no I/O error of its own, so an IOException here can
            // only come from the decoder.
            return decoder.decode(new ByteArrayInputStream(encoding));
        }
        catch (IOException exception)
        {
            // Unlike encoding, a decoder failure is reported as a DecodingException.
            throw new DecodingException("Decoding from byte array gave IOException: " + exception.getMessage());
        }
    }

    /**
     * Decodes an object from the byte array under the specified tag.
     * 
     * @param tag override tag for an object
     * @param decoder decoder to use for decoding the object
     * @param encoding the byte array to decode an object from
     * @return a decoded object
     */
    public static TaggedEncodable decode(Asn1Tag tag, Decoder2 decoder, byte[] encoding)
        throws DecodingException
    {
        try
        {
            return decoder.decode(tag, new ByteArrayInputStream(encoding));
        }
        catch (IOException exception)
        {
            throw new DecodingException("Decoding from byte array gave IOException: " + exception.getMessage());
        }
    }

    /**
     * Method for an array to fully and synchronously read itself from the input stream.
     * 
     * @param array array intended to read itself from the input stream
     * @param stream input stream to load the array from
     * @throws EOFException if the stream ends before the array is filled
     * @throws IOException if an I/O error occurs
     */
    public static void readFully(byte[] array, InputStream stream)
        throws IOException
    {
        int offset = 0;
        while (offset < array.length)
        {
            // read may return fewer bytes than asked, so it is repeated until the array is full.
            int length = stream.read(array, offset, array.length - offset);
            // A return of -1 means the stream ended before the array was filled.
            if (length == -1)
            {
                throw new EOFException();
            }

            offset += length;
        }
    }

    /**
     * Checks the actual type of the given object. If it is a {@code Asn1Value}, then it is decoded with the given
     * decoder. If the object is already in the correct type or inherits from it, then it is returned unchanged by this
     * method. If the type of the object is completely different, then an {@code DecodingException} is thrown.
     * 
     * @param obj object to check
     * @param type proper class of the object
     * @param decoder decoder to use for possible decoding
     * @return object of the proper class
     * @throws DecodingException if the object is not of the given type or decoding the object fails
     */
    public static TaggedEncodable checkType(TaggedEncodable obj, Class type, Decoder2 decoder)
        throws DecodingException
    {
        // Asn1Value is checked before the type test, so it is decoded again even when it is
        // already an instance of type.
        if (obj instanceof Asn1Value)
        {
            return ((Asn1Value)obj).decodeWith(decoder);
        }
        else if (type.isInstance(obj))
        {
            return obj;
        }
        else
        {
            // A null obj reaches this branch and throws NullPointerException from getClass instead
            // of a DecodingException.
            throw new DecodingException("Invalid type. Expected " + type.getName() + ", actual " + obj.getClass().getName());
        }
    }

    /**
     * Creates a new object which is equal to the given array of bytes. This method is shorthand for passing array into
     * {@code Arrays.copyOf()}.
     * 
     * @param array array of bytes to be copied into a new byte array
     * @return a new copy of the given array; if the initial array was {@code null}, this method would throw
     * {@code NullPointerException}
     */
    public static byte[] copy(byte[] array)
    {
        int length = array.length;
        byte[] result = new byte[length];
        System.arraycopy(array, 0, result, 0, length);

        return result;
    }

    /**
     * Creates a new array which is equal to the given character array.
     * 
     * @param array character array to copy
     * @return a new copy of the given character array; if the initial array was {@code null}, this method would throw
     * {@code NullPointerException}
     */
    public static char[] copy(char[] array)
    {
        int length = array.length;
        char[] result = new char[length];
        System.arraycopy(array, 0, result, 0, length);

        return result;
    }

    /**
     * Creates a new array which is equal to the given array of {@code long} integers.
     * 
     * @param array array of {@code long} integers to copy
     * @return a new copy of the given array of {@code long} integers; if the initial array was {@code null}, this method
     * would throw {@code NullPointerException}
     */
    public static long[] copy(long[] array)
    {
        int length = array.length;
        long[] result = new long[length];
        System.arraycopy(array, 0, result, 0, length);

        return result;
    }

    //cannot construct instances of this class
    private BerUtil()
    {
    }
}
