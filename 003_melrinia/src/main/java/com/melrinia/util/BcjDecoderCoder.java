/*
 * Wraps an input stream in a ChunkingInputStream that runs one of six ByteProcessor filters. The
 * method id given at construction picks the filter, and an optional four-byte properties value
 * configures it.
 */
package com.melrinia.util;

import java.io.InputStream;

class BcjDecoderCoder extends FilterCoder implements Decoder {
    private final long methodId;
    private final int properties;


    BcjDecoderCoder(long methodId, byte[] props) throws DataFormatException {
        assert isFilterId(methodId);
        this.methodId = methodId;
        // Empty props mean 0; exactly four bytes are read little-endian, so {0x00, 0x10, 0x00,
        // 0x00} gives 0x1000; any other length is rejected.
        if (props.length == 0) {
            properties = 0;
        } else if (props.length != 4) {
            throw new DataFormatException("Unsupported BCJ filter properties");
        } else {
            int tempProperties = 0;
            for (int i = 0; i < 4; i++) {
                tempProperties |= (props[i] & 0xFF) << (i * 8);
            }
            properties = tempProperties;
        }
    }

    @Override
    public int getMethodId() {
        return ChunkingInputStream.getMinChunkSize();
    }

    @Override
    public InputStream decodeStream(InputStream in) {
        ByteProcessor filter = null;
        // Ids 4 through 9 each select one filter, always built with false and the parsed
        // properties; any other id reaches the assert and leaves filter null.
        if (methodId == 4L) {
            filter = new X86BranchConverter2(false, properties);
        } else if (methodId == 5L) {
            filter = new BcjPowerPcFilter(false, properties);
        } else if (methodId == 6L) {
            filter = new X86BranchConverter(false, properties);
        } else if (methodId == 7L) {
            filter = new BcjArmFilter(false, properties);
        } else if (methodId == 8L) {
            filter = new BcjArmThumbFilter(false, properties);
        } else if (methodId == 9L) {
            filter = new BcjSparcFilter(false, properties);
        } else {
            assert false;
        }
        return new ChunkingInputStream(in, filter);
    }


}
