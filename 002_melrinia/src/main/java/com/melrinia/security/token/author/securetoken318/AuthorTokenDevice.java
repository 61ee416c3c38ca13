/*
 * Wraps a native token library for Java callers by holding one static CFunc handle per native
 * entry point and exposing each entry point as an instance method. Each method copies its Java
 * arguments into CMalloc native buffers, makes the call, and keeps only the low byte of the
 * result. A nonzero byte raises SecureTokenException, or DeviceException for some PIN results. On
 * success the method copies output buffers back into Java arrays, and every buffer is freed in a
 * finally block. The int context returned by createContext2 is the handle that the other calls
 * take, and destroyContext2 releases it. Key and signature bytes are reversed on their way back
 * from native memory.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;
import com.melrinia.jni.CPtr;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.Utils;

/**
 * Every instance method except getDllVersion2 is synchronized on the instance, so the native calls
 * made through one object never overlap.
 */
public final class AuthorTokenDevice implements TokenDevice {

    private static boolean loaded = false;

    /**
     * Each handle pairs a native entry point with the library and convention strings. The handles
     * are static, so they are built once at class initialisation and shared by all instances.
     */
    private static final CFunc enumDevicesFunc = new CFunc("nkidll", "nkiEnumDevices", "JNI");

    private static final CFunc createContextFunc = new CFunc("nkidll", "nkiCreateContext", "JNI");

    private static final CFunc destroyContextFunc = new CFunc("nkidll", "nkiDestroyContext", "JNI");
    private static final CFunc openSessionFunc = new CFunc("nkidll", "nkiOpenSession", "JNI");
    private static final CFunc closeSessionFunc = new CFunc("nkidll", "nkiCloseSession", "JNI");
    private static final CFunc getUidFunc = new CFunc("nkidll", "nkiGetUID", "JNI");
    private static final CFunc checkPinFunc = new CFunc("nkidll", "nkiCheckPIN", "JNI");
    private static final CFunc forgetPinFunc = new CFunc("nkidll", "nkiForgetPIN", "JNI");
    private static final CFunc changePinFunc = new CFunc("nkidll", "nkiChangePIN", "JNI");
    private static final CFunc getOwnerPublicKeyFunc = new CFunc("nkidll", "nkiGetOwnerPublicKey", "JNI");
    private static final CFunc createFutureKeyFunc = new CFunc("nkidll", "nkiCreateFutureKey", "JNI");
    private static final CFunc activateFutureKeyFunc = new CFunc("nkidll", "nkiActivateFutureKey", "JNI");
    private static final CFunc getFutureKeyFunc = new CFunc("nkidll", "nkiGetFutureKey", "JNI");
    private static final CFunc signHashFunc = new CFunc("nkidll", "nkiSignHash", "JNI");
    private static final CFunc signCaReqFunc = new CFunc("nkidll", "nkiSignCAReq", "JNI");
    /**
     * The final fields without an initialiser are assigned in the static block below, and Java
     * requires each to be set exactly once there.
     */
    private static final CFunc readFileFunc;
    private static final CFunc writeFileFunc;
    private static final CFunc getCaCertFunc;
    private static final CFunc setCaCertFunc;
    private static final CFunc ioControlFunc;
    private static final CFunc getDllVersionFunc;

    static {
        new CFunc("nkidll", "nkiGetFileSize", "JNI");
        readFileFunc = new CFunc("nkidll", "nkiReadFile", "JNI");
        writeFileFunc = new CFunc("nkidll", "nkiWriteFile", "JNI");
        new CFunc("nkidll", "nkiGetCertListSize", "JNI");
        new CFunc("nkidll", "nkiGetCertList", "JNI");
        getCaCertFunc = new CFunc("nkidll", "nkiGetCACert", "JNI");
        setCaCertFunc = new CFunc("nkidll", "nkiSetCACert", "JNI");
        new CFunc("nkidll", "nkiGetCertSize", "JNI");
        new CFunc("nkidll", "nkiGetCert", "JNI");
        new CFunc("nkidll", "nkiSetCert", "JNI");
        ioControlFunc = new CFunc("nkidll", "nkiIOControl", "JNI");
        getDllVersionFunc = new CFunc("nkidll", "nkiGetDllVersion", "JNI");
    }

    /**
     * Scans for the first zero byte and returns its index, or the whole length when there is none.
     * For example, {65, 66, 0, 67} gives 2, {65, 66} gives 2, and an empty array gives 0.
     */
    private static int nulTerminatedLength(byte[] array) {
        int ix = 0;
        for (int max = array.length; ix < max && array[ix] != (byte) 0; ) {
            ++ix;
        }
        return ix;
    }

    @Override
    public synchronized String enumDevices2(int n, boolean withCard) {
        if (n == 0) {
            throw new IllegalArgumentException("no must be >= 1");
        }
        // Allocated on the Java side as well, so the whole native buffer can be copied out in one
        // call and then cut at the first nul.
        byte[] buf = new byte[73];
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(buf.length);
        try {
            // the card flag is always passed as set
            int res = enumDevicesFunc
                    .callInt(new Object[]{new Integer(n), new Integer(1), bufPtr}) & 0xff;
            new StringBuilder("enumDevices(no: ").append(n).append(", withCard: true").append(") --> res: ").append(res)
                    .toString();
            // A nonzero result here returns null rather than throwing, unlike the other methods,
            // so callers must test for null. Masking with 0xff maps a native -1 to 255, which is
            // still nonzero.
            if (res != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                return null;
            }
            // The buffer is copied only after success, so on failure buf is never filled.
            bufPtr.copyOut(0, buf, 0, buf.length);
            new StringBuilder(", devId: \"").append(new String(buf, 0, nulTerminatedLength(buf))).append("\", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
        }
        finally {
            // Freeing in finally releases the native memory even when the native call or the copy
            // throws.
            bufPtr.free();
        }
        // Bytes are decoded with the platform default charset, up to the first nul found by
        // nulTerminatedLength.
        return new String(buf, 0, nulTerminatedLength(buf));
    }

    @Override
    public synchronized int createContext2(int lockTimeoutSecs) {
        int[] buf = {0};
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(4);
        try {
            int res = createContextFunc.callInt(new Object[]{bufPtr, new Integer(lockTimeoutSecs)}) & 0xff;
            new StringBuilder("createContext() --> res: ").append(res).toString();
            if (res != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            // Reads exactly one int from the out buffer. That value is the handle later passed as
            // ctx to the other methods.
            bufPtr.copyOut(0, buf, 0, 1);
            new StringBuilder(", ctx: ").append(buf[0]).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
        }
        finally {
            bufPtr.free();
        }
        return buf[0];
    }

    @Override
    public synchronized void destroyContext2(int ctx) {
        int[] ctxBuf = {ctx};
        long t0 = System.currentTimeMillis();
        CMalloc ctxPtr = new CMalloc(4);
        try {
            // The handle has to be written into native memory before the call that reads it.
            ctxPtr.copyIn(0, ctxBuf, 0, 1);
            int res = destroyContextFunc.callInt(new Object[]{ctxPtr}) & 0xff;
            new StringBuilder("destroyContext(ctx: ").append(ctx).append(") --> res: ").append(res).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
            if (res != 0) {
                throw new SecureTokenException(res);
            }
        }
        finally {
            ctxPtr.free();
        }
    }

    @Override
    public synchronized void openSession2(int ctx, String device) {
        if (device.length() > 72) {
            throw new IllegalArgumentException("device name too long");
        }
        byte[] deviceBuf = Utils.getBytesFromString(device);
        long t0 = System.currentTimeMillis();
        CMalloc devicePtr = new CMalloc(73);
        try {
            devicePtr.copyIn(0, deviceBuf, 0, deviceBuf.length);
            // Places the terminator right after the copied bytes. For a 10-byte name it lands at
            // index 10, and the remaining bytes up to index 72 are not written.
            devicePtr.setByte(deviceBuf.length, (byte) 0);
            int res = openSessionFunc
                    .callInt(new Object[]{new Integer(ctx), devicePtr, CPtr.NULL}) & 0xff;
            new StringBuilder("openSession(ctx: ").append(ctx).append(", devId: \"").append(device)
                    .append("\") --> res: ").append(res).append(", time: ").append(System.currentTimeMillis() - t0)
                    .append("\n").toString();
            if (res != 0) {
                throw new SecureTokenException(res);
            }
        }
        finally {
            devicePtr.free();
        }
    }

    @Override
    public synchronized void closeSession2(int ctx) {
        long t0 = System.currentTimeMillis();
        int res = closeSessionFunc
                .callInt(new Object[]{new Integer(ctx)}) & 0xff;
        new StringBuilder("closeSession(ctx: ").append(ctx).append(") --> res: ").append(res).append(", time: ")
                .append(System.currentTimeMillis() - t0).append("\n").toString();
        if (res != 0) {
            throw new SecureTokenException(res);
        }
    }

    @Override
    public synchronized long getUid(int ctx) {
        long[] buf = {0L};
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(8);
        try {
            int res = getUidFunc.callInt(new Object[]{new Integer(ctx), bufPtr}) & 0xff;
            new StringBuilder("getUID(ctx: ").append(ctx).append(") --> res: ").append(res).append(", time: ")
                    .append(System.currentTimeMillis() - t0).toString();
            if (res != 0) {
                throw new SecureTokenException(res);
            }
            // Copying happens only after the result check, so a failed call never reads the out
            // buffer.
            bufPtr.copyOut(0, buf, 0, 1);
            new StringBuilder(", uid: ").append(buf[0]).append("\n").toString();
        }
        finally {
            bufPtr.free();
        }
        return buf[0];
    }

    @Override
    public synchronized void checkPin2(int ctx, byte[] pin) {
        if (pin.length != 8) {
            throw new IllegalArgumentException("PIN code must be 8 symbols length.");
        }
        long t0 = System.currentTimeMillis();
        CMalloc pinPtr = new CMalloc(8);
        try {
            byte[] src = pin;
            // Builds a separate 8-byte array, zero-padded beyond src.length, and copies that array
            // into native memory rather than the caller's array itself.
            byte[] dst = new byte[8];
            int _i = 0;
            for (; _i < 8; ++_i) {
                if (_i < src.length) {
                    dst[_i] = src[_i];
                } else {
                    dst[_i] = 0;
                }
            }
            pin = dst;
            pinPtr.copyIn(0, pin, 0, pin.length);
            int res = checkPinFunc.callInt(new Object[]{new Integer(ctx), pinPtr}) & 0xff;
            new StringBuilder("checkPin(ctx: ").append(ctx).append(", pin: \"********\") --> res: ").append(res)
                    .append(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
            if (res != 0) {
                // Result 224 is turned into DeviceException(208). Results 225 through 239 become
                // DeviceException(202, res - 224); for example, 227 gives DeviceException(202, 3).
                // Any other nonzero result falls through to SecureTokenException.
                if (res == 224) {
                    throw new DeviceException(208);
                }
                if (res > 224 && res <= 239) {
                    throw new DeviceException(202, res - 224);
                }
                throw new SecureTokenException(res);
            }
        }
        finally {
            pinPtr.free();
        }
    }

    @Override
    public synchronized void forgetPin2(int ctx) {
        long t0 = System.currentTimeMillis();
        int res = forgetPinFunc.callInt(new Object[]{new Integer(ctx)}) & 0xff;
        new StringBuilder("forgetPin(ctx: ").append(ctx).append(") --> res: ").append(res).append(", time: ")
                .append(System.currentTimeMillis() - t0).append("\n").toString();
        if (res != 0) {
            throw new SecureTokenException(res);
        }
    }

    @Override
    public synchronized void changePin2(int ctx, byte[] oldPin, byte[] newPin, int flags) {
        if (oldPin.length != 8 || newPin.length != 8) {
            throw new IllegalArgumentException("PIN and PUK code must be 8 symbols length.");
        }
        long t0 = System.currentTimeMillis();
        // Both pointers start as null so the finally block frees only what was actually allocated,
        // such as when the second CMalloc throws.
        CMalloc oldPinPtr = null;
        CMalloc newPinPtr = null;
        try {
            oldPinPtr = new CMalloc(8);
            newPinPtr = new CMalloc(8);
            byte[] src = oldPin;
            byte[] dst = new byte[8];
            int _i = 0;
            for (; _i < 8; ++_i) {
                if (_i < src.length) {
                    dst[_i] = src[_i];
                } else {
                    dst[_i] = 0;
                }
            }
            oldPin = dst;
            oldPinPtr.copyIn(0, oldPin, 0, oldPin.length);
            src = newPin;
            dst = new byte[8];
            _i = 0;
            for (; _i < 8; ++_i) {
                if (_i < src.length) {
                    dst[_i] = src[_i];
                } else {
                    dst[_i] = 0;
                }
            }
            newPin = dst;
            newPinPtr.copyIn(0, newPin, 0, newPin.length);
            int res = changePinFunc
                    .callInt(new Object[]{new Integer(ctx), oldPinPtr, newPinPtr, new Integer(flags)}) & 0xff;
            new StringBuilder("changePin(ctx: ").append(ctx)
                    .append(", oldPin: \"********\", newPin: \"********\", func: ").append(flags).append(") --> res: ")
                    .append(res).append(", time: ").append(System.currentTimeMillis() - t0)
                    .append("\n").toString();
            if (res != 0) {
                if (res == 224) {
                    if (flags == 0) {
                        throw new DeviceException(208);
                    }
                    throw new DeviceException(209);
                }
                if (res > 224 && res <= 239) {
                    throw new DeviceException(flags == 0 ? 202 : 203, res - 224);
                }
                throw new SecureTokenException(res);
            }
        }
        finally {
            if (oldPinPtr != null) {
                oldPinPtr.free();
            }
            if (newPinPtr != null) {
                newPinPtr.free();
            }
        }
    }

    /**
     * Reverses len bytes in place, starting at offs. For offs 24 and len 24 it swaps index 24 with
     * 47, 25 with 46, and so on. When len is 0 or 1, finish is not greater than start, so nothing
     * moves.
     */
    private static void reverseBytes(byte[] bytes, int offs, int len) {
        --len;
        for (int start = offs, finish = offs + len; start < finish; ++start, --finish) {
            byte t = bytes[start];
            bytes[start] = bytes[finish];
            bytes[finish] = t;
        }
    }

    @Override
    public synchronized byte[] getOwnerPublicKey2(int ctx, boolean forGost) {
        byte[] buf = new byte[forGost ? 24 : 48];
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(48);
        try {
            int res = getOwnerPublicKeyFunc
                    .callInt(new Object[]{new Integer(ctx), bufPtr, new Integer(forGost ? 1 : 0)}) & 0xff;
            new StringBuilder("getOwnerPublicKey(ctx: ").append(ctx).append(", shrinked: ").append(forGost)
                    .append(") --> res: ").append(res).append(", time: ")
                    .append(System.currentTimeMillis() - t0).toString();
            if (res != 0) {
                throw new SecureTokenException(res);
            }
            // Copies only as many bytes as the result array holds, so in the 24-byte case the rest
            // of the native buffer is ignored.
            bufPtr.copyOut(0, buf, 0, forGost ? 24 : 48);
            // Each 24-byte half is reversed on its own and the halves keep their order. Native
            // bytes a0..a23 b0..b23 come back as a23..a0 b23..b0.
            reverseBytes(buf, 0, 24);
            if (!forGost) {
                reverseBytes(buf, 24, 24);
            }
            new StringBuilder(", pubKey: ").append(Utils.bytes2hex(buf)).append("\n").toString();
        }
        finally {
            bufPtr.free();
        }
        return buf;
    }

    @Override
    public synchronized void createFutureKey2(int ctx) {
        long t0 = System.currentTimeMillis();
        int res = createFutureKeyFunc.callInt(new Object[]{new Integer(ctx)}) & 0xff;
        new StringBuilder("createFutureKey(ctx: ").append(ctx).append(") --> res: ").append(res).append(", time: ")
                .append(System.currentTimeMillis() - t0).append("\n").toString();
        if (res != 0) {
            throw new SecureTokenException(res);
        }
    }

    @Override
    public synchronized void activateFutureKey2(int ctx) {
        long t0 = System.currentTimeMillis();
        int res = activateFutureKeyFunc.callInt(new Object[]{new Integer(ctx)}) & 0xff;
        new StringBuilder("activateFutureKey(ctx: ").append(ctx).append(") --> res: ").append(res).append(", time: ")
                .append(System.currentTimeMillis() - t0).append("\n").toString();
        if (res != 0) {
            throw new SecureTokenException(res);
        }
    }

    @Override
    public synchronized byte[] getFutureKey2(int ctx, boolean forGost) {
        byte[] buf = new byte[forGost ? 24 : 48];
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(48);
        try {
            int res = getFutureKeyFunc.callInt(new Object[]{new Integer(ctx), bufPtr, new Integer(forGost ? 1 : 0)}) & 0xff;
            new StringBuilder("getFutureKey(ctx: ").append(ctx).append(", shrinked: ").append(forGost)
                    .append(") --> res: ").append(res).toString();
            if (res != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            bufPtr.copyOut(0, buf, 0, forGost ? 24 : 48);
            reverseBytes(buf, 0, 24);
            if (!forGost) {
                reverseBytes(buf, 24, 24);
            }
            new StringBuilder(", pubKey: ").append(Utils.bytes2hex(buf)).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
        }
        finally {
            bufPtr.free();
        }
        return buf;
    }

    @Override
    public synchronized byte[] signHash2(int ctx, byte[] hash) {
        if (hash.length != 32) {
            throw new RuntimeException("wrong hash length");
        }
        long t0 = System.currentTimeMillis();
        CMalloc hashPtr = null;
        CMalloc signPtr = null;
        byte[] signature = new byte[48];
        // The hash is cloned first, and that copy is the one copied into native memory.
        byte[] hashCopy = hash.clone();
        try {
            hashPtr = new CMalloc(32);
            signPtr = new CMalloc(48);
            hashPtr.copyIn(0, hashCopy, 0, 32);
            int res = signHashFunc.callInt(new Object[]{new Integer(ctx), hashPtr, signPtr}) & 0xff;
            new StringBuilder("signHash(ctx: ").append(ctx).append(", hash: ").append(Utils.bytes2hex(hashCopy))
                    .append(") --> res: ").append(res).toString();
            if (res != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            signPtr.copyOut(0, signature, 0, 48);
            // The whole 48-byte signature is reversed as one block, unlike the public keys, which
            // are reversed in two halves. Native s0..s47 is returned as s47..s0.
            reverseBytes(signature, 0, 48);
            new StringBuilder(", sign: ").append(Utils.bytes2hex(signature)).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
        }
        finally {
            if (hashPtr != null) {
                hashPtr.free();
            }
            if (signPtr != null) {
                signPtr.free();
            }
        }
        return signature;
    }

    @Override
    public synchronized byte[] signHashWithFutureKey2(int ctx, byte[] hash) {
        if (hash.length != 32) {
            throw new RuntimeException("wrong hash length");
        }
        long t0 = System.currentTimeMillis();
        CMalloc hashPtr = null;
        CMalloc signPtr = null;
        // All three pointers start as null so the finally block can free only those that were
        // allocated.
        CMalloc sgnRnd = null;
        byte[] signature = new byte[48];
        byte[] hashCopy = hash.clone();
        try {
            hashPtr = new CMalloc(32);
            signPtr = new CMalloc(48);
            sgnRnd = new CMalloc(16);
            hashPtr.copyIn(0, hashCopy, 0, 32);
            int res = signCaReqFunc
                    .callInt(new Object[]{new Integer(ctx), hashPtr, new Integer(2), signPtr, sgnRnd}) & 0xff;
            new StringBuilder("signHashWithFutureKey(ctx: ").append(ctx).append(", hash: ")
                    .append(Utils.bytes2hex(hashCopy)).append(") --> res: ").append(res).toString();
            if (res != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            signPtr.copyOut(0, signature, 0, 48);
            reverseBytes(signature, 0, 48);
            new StringBuilder(", sign: ").append(Utils.bytes2hex(signature)).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
        }
        finally {
            if (hashPtr != null) {
                hashPtr.free();
            }
            if (signPtr != null) {
                signPtr.free();
            }
            if (sgnRnd != null) {
                sgnRnd.free();
            }
        }
        return signature;
    }

    @Override
    public synchronized void readFile2(int ctx, int offs, byte[] buf, int bufOffs, int len) {
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(len);
        try {
            int res = readFileFunc.callInt(new Object[]{new Integer(ctx), bufPtr, new Integer(offs), new Integer(len)}) & 0xff;
            new StringBuilder("readFile(ctx: ").append(ctx).append(", off: ").append(offs).append(", len: ")
                    .append(len).append(") --> res: ").append(res).toString();
            // On failure the method throws before copying, so buf keeps its earlier contents.
            if (res != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            // The result lands at index bufOffs of buf, so buf must hold at least bufOffs + len bytes.
            bufPtr.copyOut(0, buf, bufOffs, len);
        }
        finally {
            bufPtr.free();
        }
    }

    @Override
    public synchronized void writeFile2(int ctx, int offs, byte[] buf, int bufOffs, int len) {
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(len);
        // The caller's offset into buf is applied here, so data is copied from index bufOffs of buf.
        try {
            bufPtr.copyIn(0, buf, bufOffs, len);
            int res;
            if ((res = writeFileFunc.callInt(new Object[]{new Integer(ctx), bufPtr, new Integer(offs), new Integer(len)}) & 0xff) != 0) {
                throw new SecureTokenException(res);
            }
        }
        finally {
            bufPtr.free();
        }
    }

    @Override
    public synchronized void setCaCert(int ctx, byte[] bytes) {
        long t0 = System.currentTimeMillis();
        CMalloc bufPtr = new CMalloc(bytes.length);
        try {
            bufPtr.copyIn(0, bytes, 0, bytes.length);
            int res;
            if ((res = setCaCertFunc.callInt(new Object[]{new Integer(ctx), bufPtr, new Integer(bytes.length)}) & 0xff) != 0) {
                throw new SecureTokenException(res);
            }
        }
        finally {
            bufPtr.free();
        }
    }

    /**
     * Calls the CA-certificate entry point with a null data pointer so that only the length out
     * parameter is filled. getCaCert relies on this query before it fetches the data.
     */
    private synchronized int getCaCertSize(int ctx) {
        int[] len = {0};
        long t0 = System.currentTimeMillis();
        CMalloc lenPtr = new CMalloc(4);
        try {
            int res = getCaCertFunc.callInt(new Object[]{new Integer(ctx), CPtr.NULL, lenPtr}) & 0xff;
            new StringBuilder("getCACertSize(ctx: ").append(ctx).append(") --> res: ").append(res).toString();
            if (res != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            lenPtr.copyOut(0, len, 0, 1);
            new StringBuilder(", size: ").append(len[0]).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
        }
        finally {
            lenPtr.free();
        }
        return len[0];
    }

    @Override
    public synchronized byte[] getCaCert(int ctx, int idx) {
        byte[] bytes = new byte[43];
        int n = getCaCertSize(ctx);
        // Any reported size other than 43 prints a warning and returns the 43-byte array still all
        // zero, instead of throwing.
        if (n != 43) {
            System.out.println("WARNING: The certificate (CACert) in USB-token \"Author\" is undefined or corrupted.");
            return bytes;
        }
        long t0 = System.currentTimeMillis();
        CMalloc lenPtr = null;
        CMalloc bytesPtr = null;
        try {
            lenPtr = new CMalloc(4);
            bytesPtr = new CMalloc(43);
            int res;
            // The second call passes a 43-byte data buffer to the same entry point that
            // getCaCertSize called with a null pointer.
            if ((res = getCaCertFunc.callInt(new Object[]{new Integer(ctx), bytesPtr, lenPtr}) & 0xff) != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            bytesPtr.copyOut(0, bytes, 0, 43);
            new StringBuilder(", cert: ").append(Utils.bytes2hex(bytes)).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
        }
        finally {
            if (lenPtr != null) {
                lenPtr.free();
            }
            if (bytesPtr != null) {
                bytesPtr.free();
            }
        }
        return bytes;
    }

    @Override
    public synchronized int getPinRemAttempts(int ctx) {
        long t0 = System.currentTimeMillis();
        byte[] input = new byte[]{-128, -14, 0, 5, 1};
        CMalloc inputPtr = null;
        CMalloc bufPtr = null;
        CMalloc retlen = null;
        try {
            inputPtr = new CMalloc(5);
            bufPtr = new CMalloc(3);
            retlen = new CMalloc(4);
            inputPtr.copyIn(0, input, 0, input.length);
            int res;
            if ((res = ioControlFunc.callInt(new Object[]{new Integer(ctx), new Integer(2236492), inputPtr, new Integer(5), bufPtr, new Integer(3), retlen}) & 0xff) != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            // the attempts counter is in the low nibble of the first reply byte
            int byte_0 = bufPtr.getByte(0) & 0xF;
            new StringBuilder(", attemptsCnt: ").append(byte_0).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
            return byte_0;
        }
        finally {
            if (inputPtr != null) {
                inputPtr.free();
            }
            if (bufPtr != null) {
                bufPtr.free();
            }
            if (retlen != null) {
                retlen.free();
            }
        }
    }

    @Override
    public synchronized int getPukRemAttempts(int ctx) {
        long t0 = System.currentTimeMillis();
        byte[] input = new byte[]{-128, -14, 0, 6, 1};
        CMalloc inputPtr = null;
        CMalloc bufPtr = null;
        CMalloc retlen = null;
        try {
            inputPtr = new CMalloc(5);
            bufPtr = new CMalloc(3);
            retlen = new CMalloc(4);
            inputPtr.copyIn(0, input, 0, input.length);
            int res;
            if ((res = ioControlFunc.callInt(new Object[]{new Integer(ctx), new Integer(2236492), inputPtr, new Integer(5), bufPtr, new Integer(3), retlen}) & 0xff) != 0) {
                new StringBuilder(", time: ").append(System.currentTimeMillis() - t0).append("\n").toString();
                throw new SecureTokenException(res);
            }
            // Only the low four bits of reply byte 0 are returned, so the value is between 0 and
            // 15.
            int byte_0 = bufPtr.getByte(0) & 0xF;
            new StringBuilder(", attemptsCnt: ").append(byte_0).append(", time: ")
                    .append(System.currentTimeMillis() - t0).append("\n").toString();
            return byte_0;
        }
        finally {
            if (inputPtr != null) {
                inputPtr.free();
            }
            if (bufPtr != null) {
                bufPtr.free();
            }
            if (retlen != null) {
                retlen.free();
            }
        }
    }

    @Override
    public final int getDllVersion2() {
        int res = getDllVersionFunc.callInt(new Object[0]);
        new StringBuilder("getDllVersion() --> res: ").append(res).append("\n").toString();
        return res;
    }
}
