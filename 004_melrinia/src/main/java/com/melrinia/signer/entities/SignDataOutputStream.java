/*
 * Computes a digest of every byte written, using its own signer session set up for the key's
 * crypto type and digest algorithm, and finalizes it once, caching the result for getDigest and
 * close.
 */
package com.melrinia.signer.entities;

import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;

import java.io.OutputStream;

public class SignDataOutputStream extends OutputStream {

    private final MelriniaSignerSession session = MelriniaSigner.getInstance().openSession();
    private byte[] digest;

    public SignDataOutputStream(KeyInfo keyInfo) {
        try {
            session.initDigest(keyInfo.getCryptoType(), DigestAlgorithm.getByAlgName(keyInfo.getDigestAlgorithmName()));
        } catch (Exception e) {
            // The session was opened by the field initializer, so it is closed here; a failed
            // constructor leaves no object that could close it later.
            session.close();
            throw e;
        }
    }

    @Override
    public void write(int value) {
        write(new byte[]{(byte) value});
    }

    @Override
    public void write(byte[] data) {
        session.updateDigest(data);
    }

    @Override
    public void write(byte[] data, int off, int len) {
        // Copies the slice, so for example off 2 and len 3 digest data[2..4].
        byte[] buf = new byte[len];
        System.arraycopy(data, off, buf, 0, len);
        write(buf);
    }

    @Override
    public void close() {
        try {
            // Finalization errors are swallowed so that the session is still closed.
            if (null == digest) {
                digest = session.finalizeDigest();
            }
        } catch (Exception e) {
            // ignore
        }
        session.close();
    }

    byte[] getDigest() {
        if (null == digest) {
            digest = session.finalizeDigest();
        }
        return digest;
    }
}
