/*
 * Computes GOST R 34.11-2012 digests of 32 or 64 bytes through the core engine. The constructor
 * maps the requested byte length to a HashType. init passes that type to the engine each time a
 * computation starts, and getLength reports the length from the same HashType.
 */
package com.melrinia.security.icrypto;

import com.melrinia.security.core.GOST3411Digest2012.HashType;
import com.melrinia.security.core.GOST3411Digest2012;
import com.melrinia.security.provider.DigestBase;

final class Streebog2012DigestEngine extends DigestBase {

    private final GOST3411Digest2012 engine;
    private HashType outputSize;

    public Streebog2012DigestEngine(int outputLength) {
        super(StandardCryptoProvider.INSTANCE);
        // For example, 32 selects DIGEST256 and 64 selects DIGEST512. Any other length throws
        // before the engine is created.
        switch (outputLength) {
        case 32:
            outputSize = HashType.DIGEST256;
            break;
        case 64:
            outputSize = HashType.DIGEST512;
            break;
        default:
            throw new IllegalArgumentException(
                    "outputLen!=32 || outpuLen!=64");
        }
        this.engine = new GOST3411Digest2012();
    }

    @Override
    public final void init(byte[] key) {
        // The key argument is ignored; only the output size chosen in the constructor configures
        // the engine.
        engine.init(outputSize);
    }

    @Override
    public final void update(byte[] input, int inOff, int length) {
        engine.update(input, inOff, length);
    }

    @Override
    public final byte[] doFinal() {
        return engine.doFinal();
    }

    @Override
    public final int getLength() {
        return outputSize.getLength();
    }
}
