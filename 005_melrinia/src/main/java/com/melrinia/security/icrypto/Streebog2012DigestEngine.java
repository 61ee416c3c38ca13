package com.melrinia.security.icrypto;

import com.melrinia.ui.OutputSize;
import com.melrinia.ui.StreebogCore;
import com.melrinia.security.provider.DigestBase;

/**
 * Streebog digest with its output size fixed at construction.
 */
final class Streebog2012DigestEngine extends DigestBase {

    private final StreebogCore engine;
    private OutputSize outputSize;

    public Streebog2012DigestEngine(int outputLength) {
        super(StandardCryptoProvider.INSTANCE);
        // Maps the byte length to the engine size enum; only 32 and 64 are valid.
        switch (outputLength) {
        case 32:
            outputSize = OutputSize.BYTES_32;
            break;
        case 64:
            outputSize = OutputSize.BYTES_64;
            break;
        default:
            throw new IllegalArgumentException(
                    "outputLen!=32 || outpuLen!=64");
        }
        this.engine = new StreebogCore();
    }

    @Override
    public final void init(byte[] key) {
        // The key argument is ignored; init only resets the state for the chosen size, so it must
        // be called before update.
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
        // Reports 32 or 64, the length that doFinal returns.
        return outputSize.getLength();
    }
}
