/*
 * Holds key material for native GOST3410 routines, taken either directly from raw bytes or
 * unwrapped from a password-protected container. A password becomes a hash from a digest started
 * with 32 zero bytes. That hash is what the native extract and make routines receive to unwrap or
 * wrap the key. getKeyBytes and getEncoded return copies, so callers cannot alter the stored key.
 */
package com.melrinia.security.gost;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.ui.SBox;
import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GostKeyBase;

import java.io.UnsupportedEncodingException;

public class GostPrivateKey2
implements GostKeyBase {
    private GOST3410ECParams params;
    private byte[] keyContainer;
    private GostHash passwordHash = new ReversingDigest(SBox.SBOX_1);
    private long handle;

    public GostPrivateKey2(AlgParamSpec algParamSpec, byte[] keyBytes) {
        // The spec is cast to Gost3410PrivateKey, so any other AlgParamSpec throws
        // ClassCastException.
        this(((Gost3410PrivateKey)algParamSpec).getParams(), keyBytes);
    }

    public GostPrivateKey2(GOST3410ECParams ec2mCurveParams, byte[] keyBytes) {
        this.passwordHash.init(new byte[32]);
        this.handle = CryptoRandom.getSeed();
        this.params = ec2mCurveParams;
        // The raw key is cloned, keeping this object independent of the caller's array.
        this.keyContainer = keyBytes.clone();
    }

    public GostPrivateKey2(AlgParamSpec algParamSpec, byte[] container, char[] password) {
        this(((Gost3410PrivateKey)algParamSpec).getParams(), container, password);
    }

    public GostPrivateKey2(GOST3410ECParams ec2mCurveParams, byte[] container, char[] password) {
        this.passwordHash.init(new byte[32]);
        this.handle = CryptoRandom.getSeed();
        this.params = ec2mCurveParams;
        // The native extract call writes the unwrapped key into this 64-byte buffer.
        this.keyContainer = new byte[64];
        try {
            // Password characters are encoded as UTF-8 before hashing, so the hash of a non-ASCII
            // password depends on that encoding.
            byte[] passwordBytes = new String(password).getBytes("UTF8");
            this.passwordHash.update(passwordBytes, 0, passwordBytes.length);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        int result = CryptoC2.cryptoc2_ExtractKeyContainer(this.handle, container, this.passwordHash.doFinal(), this.keyContainer);
        if (result == 20) {
            throw new RuntimeException("cryptoc2_ExtractKeyContainer: " + result);
        }
        // Any nonzero status, including 20 just above, aborts construction with the code in the
        // message.
        if (result != 0) {
            throw new RuntimeException("cryptoc2_ExtractKeyContainer: " + result);
        }
    }

    public byte[] getKeyBytes() {
        return this.keyContainer.clone();
    }

    public AlgParamSpec getParamSpec() {
        return new Gost3410PrivateKey(this.params);
    }

    public byte[] getEncoded() {
        return this.keyContainer.clone();
    }

    public byte[] makeKeyContainer(char[] password) {
        // The wrapped container produced here is 48 bytes, unlike the 64-byte unwrapped buffer.
        byte[] container = new byte[48];
        try {
            byte[] passwordBytes = new String(password).getBytes("UTF8");
            this.passwordHash.update(passwordBytes, 0, passwordBytes.length);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        int result = CryptoC2.cryptoc2_MakeKeyContainer(this.handle, this.keyContainer, this.passwordHash.doFinal(), container);
        if (result != 0) {
            throw new RuntimeException("cryptoc2_MakeKeyContainer: " + result);
        }
        return container;
    }
}
