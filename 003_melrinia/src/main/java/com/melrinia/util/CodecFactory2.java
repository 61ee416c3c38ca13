/*
 * Filter factory whose output wrapper encodes through X86BranchConverter2 in mode true and whose
 * input wrapper decodes in mode false, both from the inherited startOffset.
 */
package com.melrinia.util;

import java.io.InputStream;

public class CodecFactory2
extends AlignedFilterBase {
    private static final int VERSION = 1;

    public CodecFactory2() {
        // Passes 1 to the base, the same value as VERSION.
        super(1);
    }

    @Override
    public FinishableOutputStream createEncryptor(FinishableOutputStream finishableOutputStream) {
        return new FilterDefaults(finishableOutputStream, new X86BranchConverter2(true, this.startOffset));
    }

    @Override
    public InputStream createDecryptor(InputStream inputStream) {
        return new ChunkingInputStream(inputStream, new X86BranchConverter2(false, this.startOffset));
    }

    @Override
    Encodable createEngine() {
        return new BranchFilterEncoder(this, 4L);
    }
}
