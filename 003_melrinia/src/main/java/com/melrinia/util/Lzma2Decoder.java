package com.melrinia.util;

import java.io.InputStream;

/**
 * Decoder for LZMA2
 */
class Lzma2Decoder extends AbstractFlagged implements Decoder {

    /**
     * Dictionary size derived from the LZMA2 properties byte.
     */
    private int properties;

    /**
     * Constructs an decoder from the given LZMA2 properties byte.
     *
     * @param props the LZMA2 properties byte
     * @throws DataFormatException if the properties are not supported
     */
    Lzma2Decoder(byte[] props) throws DataFormatException {
        // The value 37 is the highest accepted; 38 would shift 2 by 30 bits and overflow int.
        if (props.length != 1 || (props[0] & 0xff) > 37)
            throw new DataFormatException("Unsupported LZMA2 properties");
        // Example: a properties byte of 0 gives 2 << 11 = 4096, and 1 gives 3 << 11 = 6144.
        properties = (props[0] & 1) | 2;
        properties <<= (props[0] >>> 1) + 11;
    }

    /**
     * Returns the size computed by the LZMA2 stream for this dictionary size.
     *
     * @return the computed size
     */
    @Override
    public int getDictionarySize() {
        return Lzma2InputStream.computeSize(properties);
    }

    /**
     * Wraps the given input stream with a LZMA2 decoder.
     *
     * @param in input stream
     * @return wrapped stream
     */
    @Override
    public InputStream wrap(InputStream in) {
        return new Lzma2InputStream(in, properties);
    }

}
