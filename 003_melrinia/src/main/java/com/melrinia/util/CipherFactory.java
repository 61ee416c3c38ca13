/*
 * Supplies stream wrappers with an alignment of 16. Output streams go through FilterDefaults and
 * input streams through ChunkingInputStream, each driving an X86BranchConverter built from the
 * inherited offset, with true when writing and false when reading.
 */
package com.melrinia.util;

import java.io.InputStream;

public class CipherFactory extends AlignedFilterBase {
    private static final int BLOCK_SIZE = 16;

    public CipherFactory() {
        super(BLOCK_SIZE);
    }

    @Override
    public FinishableOutputStream createEncryptor(FinishableOutputStream stream) {
        return new FilterDefaults(stream, new X86BranchConverter(true, offset));
    }

    @Override
    public InputStream createDecryptingStream(InputStream stream) {
        return new ChunkingInputStream(stream, new X86BranchConverter(false, offset));
    }

    @Override
    Encodable createCipherKey() {
        return new CipherKey(this, 6L);
    }
}
