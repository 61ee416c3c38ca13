/*
 * Wraps the CrystalNative token calls in one shared instance: most methods make a single native
 * call, time it, build a trace string of arguments, status and elapsed milliseconds, and then turn
 * a failing status into CrystalDeviceException. Most methods take a device handle hDev, which
 * comes from openDevice2. Instance methods are synchronized on the one instance, so calls made
 * through it run one at a time. Key, public-key and signature buffers come back from native code
 * in the opposite byte order and are reversed in place before they are returned.
 */
package com.melrinia.security.token.iit.crystal1;

import com.melrinia.security.token.CrystalNative;
import com.melrinia.security.token.Utils;

/**
 * Only one instance exists: the constructor is private and the static field is created when the
 * class loads.
 */
public final class CrystalDevice {
    /**
     * Returns the shared instance, so every synchronized method locks on the same object.
     */
    protected static CrystalDevice getInstance() {
        return instance;
    }
    
    private static CrystalDevice instance = new CrystalDevice();
    private CrystalDevice() {}
    
    // reverses cbData bytes of data in place, beginning at startIndex
    private static void reverseBytes(byte[] data, int startIndex, int cbData) {
        byte tmp;
        int i0 = startIndex;
        int i1 = i0+cbData-1;
        // Swaps bytes from both ends toward the middle. With startIndex 2 and cbData 4,
        // {9,9,1,2,3,4} becomes {9,9,4,3,2,1}. An odd count leaves the middle byte where it is,
        // and a cbData of 0 or 1 swaps nothing.
        while (i0 < i1) {
            tmp = data[i0];
            data[i0++] = data[i1];
            data[i1--] = tmp;
        }
    }
    
    /**
     * Builds one '*' per byte, so len 3 gives "***". Trace strings then show a secret's length but
     * never its content.
     */
    private static String maskOf(int len) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<len; ++i) {
            sb.append("*");
        }
        return sb.toString();
    }
    
    //default 16-byte storage key (placeholder value)
    private static final byte[] storageKey =
            new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   
    /**
     * This method is static and not synchronized, so it does not take the instance lock. Only
     * status 0 gives true; any other status gives false rather than an exception.
     */
    protected static boolean isCompatible2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.isCompatible2(hDev);
        // Builds the trace text from the handle, the status and the elapsed time. The same pattern
        // follows each native call below.
        new StringBuilder("isCompatible( devHandle:").append(hDev)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        switch (res) {
            case 0: return true;
            default: return false;
        }
    }
    
    /**
     * Any nonzero status is reported as code 16, not as the native status itself.
     */
    protected static void setCompatible2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.setCompatible2(hDev);
        new StringBuilder("setCompatible( devHandle:").append(hDev)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(16);
        }
    }
    
    /**
     * Unlike most calls here, this one succeeds on status 1, not 0. Any other result is reported
     * as code 16.
     */
    protected synchronized final void enumDevices() {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.enumDevices();
        new StringBuilder("enumDevice(), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 1) {
            throw new CrystalDeviceException(16);
        }
    }
    
    /**
     * The one-slot array is the out parameter that receives the handle. Success is status 1, and
     * the handle is returned only after that check.
     */
    protected synchronized final long openDevice2(int iDevice) {
        long[] phDev = new long[1];
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.openDevice(iDevice, phDev);
        new StringBuilder("openDevice(iDevice: ").append(iDevice)
                .append("), handle: ").append(phDev[0])
                .append(", res: ").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 1) {
            throw new CrystalDeviceException(16);
        }
        return phDev[0];
    }
    
    protected synchronized final void closeDevice2(long hDev) {
        long t0 = System.currentTimeMillis();
        CrystalNative.closeDevice(hDev);
        new StringBuilder("closeDevice(devHandle:").append(hDev)
                .append("), time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
    }
    
    /**
     * The native call fills a fixed 7-byte serial buffer. Success is status 1; otherwise code 16
     * is thrown after the first half of the trace is built.
     */
    protected synchronized final byte[] querySerialNumber2(long hDev) {
        byte[] serial = new byte[7];
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.querySerialNumber(hDev, serial);
        new StringBuilder("querySerialNumber(devHandle:").append(hDev).toString();
        if (res != 1) {
            new StringBuilder("), res:").append(res).append(", time: ")
            .append(System.currentTimeMillis() - t0)
            .append("\n").toString();
            throw new CrystalDeviceException(16);
        }
        new StringBuilder(") --> serial: ").append(Utils.bytes2hex(serial))
        .append(", res:").append(res)
        .append(", time: ").append(System.currentTimeMillis() - t0)
        .append("\n").toString();
        
        return serial;
    }
    
    /**
     * From here on, status 0 means success, and any other status is passed unchanged into
     * CrystalDeviceException.
     */
    protected synchronized final void format2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.format(hDev);
        new StringBuilder("format(devHandle:").append(hDev)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    protected synchronized final void changePassword2(long hDev, byte[] password) {
        int res;
        long t0 = System.currentTimeMillis();
        // The length is checked before the native call, so a password over 64 bytes never reaches
        // the device. Exactly 64 bytes and an empty array both pass. A null password fails at
        // .length with NullPointerException.
        if (password.length > 64) {
            throw new IllegalArgumentException("Illegal password length.");
        }
        res = CrystalNative.changePassword(hDev, password);
        new StringBuilder("changePassword(devHandle:").append(hDev)
                .append(", pass:").append(maskOf(password.length))
                .append(", len:").append(password.length).append(", res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    /**
     * Uses the same 64-byte upper limit as changePassword2, also checked before the native call.
     */
    protected synchronized final void logOn2(long hDev, byte[] password) {
        long t0 = System.currentTimeMillis();
        if (password.length > 64) {
            throw new IllegalArgumentException("Illegal password length.");
        }
        int res = CrystalNative.logOn(hDev, password);
        new StringBuilder("logOn(devHandle:").append(hDev)
                .append(", pass:").append(maskOf(password.length))
                .append(", len:").append(password.length).append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    /**
     * Sends the class's 16-byte storageKey array and masks it in the trace the same way passwords
     * are masked.
     */
    protected synchronized final void provideStorageKey2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.provideStorageKey(hDev, storageKey);
        new StringBuilder("provideStorageKey(devHandle:").append(hDev)
                .append(", pass:").append(maskOf(storageKey.length))
                .append(", len:").append(storageKey.length).append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    /**
     * Any nonzero status is passed through as the exception code.
     */
    protected synchronized final void logOff2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.logOff(hDev);
        new StringBuilder("logOff(devHandle:").append(hDev)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    /**
     * Both arrays go to native code as given, with no length check on the Java side. A nonzero
     * status becomes the exception code.
     */
    protected synchronized final void setLongtermKeys2(long hDev, byte[] prngSbox, byte[] dhSbox) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.setLongtermKeys(hDev, prngSbox, dhSbox);
        new StringBuilder("setLongtermKeys(devHandle:").append(hDev)
                .append(", prngSbox, dhSbox)")
                .append(", res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    protected synchronized final byte[] generateKeys2(long hDev, byte[] prngState, int unused) {
        long t0 = System.currentTimeMillis();
        // The PRNG state must be exactly 236 bytes. Any other length throws before any native
        // call.
        if (prngState.length != 236)
            throw new IllegalArgumentException("Illegal params length.");
        
        // Native code fills this 33-byte buffer. Its length is recorded only in the trace.
        byte[] key_q = new byte[33];
        long cb_key_q = key_q.length;
        int res = CrystalNative.generateKeys(hDev, prngState, key_q);
        // The reversal runs before the status check. On failure the exception is thrown anyway, so
        // a reversed buffer from a failed call is never returned.
        reverseBytes(key_q, 0, key_q.length);
        new StringBuilder("generateKeys(devHandle:").append(hDev)
                .append(", params, cb_key_q: ").append(cb_key_q)
                .append("), key: ").append(Utils.bytes2hex(key_q))
                .append(", len = ").append(key_q.length)
                .append(", res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
        
        return key_q;
    }
    
    protected synchronized final void applyPrivateKey2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.applyPrivateKey(hDev);
        new StringBuilder("applyPrivateKey(devHandle:").append(hDev)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    /**
     * The hash goes to native code unchanged. The 64-byte signature it fills is fully reversed
     * before the status check and returned in that reversed order.
     */
    protected synchronized final byte[] signHash2(long hDev, byte[] pHash) {
        long t0 = System.currentTimeMillis();
        
        byte[] pSignature = new byte[64];
        int res = CrystalNative.signHash(hDev, pHash, pSignature);
        reverseBytes(pSignature, 0, 64);
        new StringBuilder("signHash(devHandle:").append(hDev)
                .append(", pHash:").append(Utils.bytes2hex(pHash))
                .append("),  pSignature:").append(Utils.bytes2hex(pSignature))
                .append(", cbSignature:").append(pSignature.length)
                .append(", res:").append(res)
                .append("time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
        
        return pSignature;
    }
    
    protected synchronized final void storeUserData2(long hDev, byte[] pbUserData) {
        // Up to 16383 bytes are accepted. This is the same size as the fixed buffer loadUserData2
        // reads into, so anything stored fits when it is read back.
        if (pbUserData.length > 16383) {
            throw new IllegalArgumentException("Illegal data length.");
        }
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.storeUserData(hDev, pbUserData);
        new StringBuilder("storeUserData(devHandle:").append(hDev)
                .append(", pbUserData:").append(Utils.bytes2hex(pbUserData))
                .append(", cbUserData:").append(pbUserData.length).append(" ), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    protected synchronized final byte[] loadUserData2(long hDev, int cbUserData) {
        // The receiving buffer is always 16383 bytes, whatever cbUserData is passed in.
        byte[] pbUserData = new byte[16383];
        int[] pcbUserData = new int[1];
        
        int capacity = pbUserData.length;
        // The native call receives the buffer size in the in/out length slot and overwrites it with the byte
        // count actually returned; userData is cut to that count, so with 20 bytes back the result
        // is 20 long, not 16383.
        pcbUserData[0] = capacity;
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.loadUserData(hDev, pbUserData, pcbUserData);
        // The copy is made before the status check. A count returned above 16383 would make
        // arraycopy throw IndexOutOfBoundsException, and a negative count would throw
        // NegativeArraySizeException here.
        byte[] userData = new byte[pcbUserData[0]];
        System.arraycopy(pbUserData, 0, userData, 0, pcbUserData[0]);
        new StringBuilder("loadUserData(devHandle:").append(hDev)
                .append(", len:").append(capacity).append(" )")
                .append(" --> data: ").append(Utils.bytes2hex(userData))
                .append(", len, ").append(pcbUserData[0]).append(", res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
        return userData;
    }
    
    protected synchronized final byte[] recoverPublicKey2(long hDev) {
        // Uses a 33-byte buffer, the same size as the key from generateKeys2.
        byte[] pDSKeyPair = new byte[33];
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.recoverPublicKey(hDev, pDSKeyPair);
        new StringBuilder("recoverPublicKey(devHandle:").append(hDev)
                .append(", blDSKeyPair:").append(1).toString();
        // Here the status is checked before reversal, so the buffer is reordered only after the
        // call succeeds.
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
        reverseBytes(pDSKeyPair, 0, pDSKeyPair.length);
        new StringBuilder("), key: ").append(Utils.bytes2hex(pDSKeyPair))
                .append(", len:").append(pDSKeyPair.length).append(", res:")
                .append(res).append(", time: ")
                .append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        return pDSKeyPair;
    }
    
    /**
     * The data goes to native code as given, with no length limit on the Java side, and the whole
     * of it is written into the trace.
     */
    protected synchronized final void storeKeyData2(long hDev, byte[] data) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.storeKeyData(hDev, data);
        new StringBuilder("storeKeyData(devHandle:").append(hDev)
                .append(", keyData:").append(Utils.bytes2hex(data))
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    protected synchronized final byte[] loadKeyData2(long hDev) {
        long t0 = System.currentTimeMillis();

        int[] pcbKeyData = new int[1];
        // The first call passes a null buffer so native code only reports the size into
        // pcbKeyData. If that call fails, nothing is allocated.
        int res = CrystalNative.loadKeyData(hDev, null, pcbKeyData);
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
        // Allocates exactly the reported size for the second call. If the first call reports 48,
        // the second call fills a 48-byte array, and that array is returned.
        byte[] pbKeyData = new byte[pcbKeyData[0]];
        res = CrystalNative.loadKeyData(hDev, pbKeyData, pcbKeyData);
        new StringBuilder("loadKeyData(devHandle:").append(hDev)
                .append(", data:").append(Utils.bytes2hex(pbKeyData))
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
        
        return pbKeyData;
    }
    
    protected synchronized final void eraseKeyData2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.eraseKeyData(hDev);
        new StringBuilder("eraseKeyData(devHandle:").append(hDev)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
        
    /**
     * The flag is passed to native code unchanged. A nonzero status becomes the exception code.
     */
    protected synchronized final void activateFutureKeys2(long hDev, int activateFlag) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.activateFutureKeys(hDev, activateFlag);
        new StringBuilder("activateFutureKeys(devHandle:").append(hDev)
                .append(", activateFlag:").append(activateFlag)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    /**
     * Any nonzero status is passed through as the exception code.
     */
    protected synchronized final void deactivateFutureKeys2(long hDev) {
        long t0 = System.currentTimeMillis();
        int res = CrystalNative.deactivateFutureKeys(hDev);
        new StringBuilder("deactivateFutureKeys(devHandle:").append(hDev)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        if (res != 0) {
            throw new CrystalDeviceException(res);
        }
    }
    
    protected synchronized final boolean isKeysPresent2(long hDev, int keyId) {
        int res = 0;
        long t0 = System.currentTimeMillis();
        res = CrystalNative.isKeysPresent(hDev, 0);
        new StringBuilder("isKeysPresent(devHandle:").append(hDev)
                .append(", keyId:").append(0)
                .append("), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        // Status 0 means the keys are present and status 10 means they are not. Any other status
        // is an error.
        if (res == 0) {
            return true;
        } else if (res == 10) {
            return false;
        }
        // Any status other than 0 or 10 is thrown as code 10, so the actual native status is not
        // carried in the exception.
        throw new CrystalDeviceException(10);
    }
    
    /**
     * Takes no handle and asks native code directly. The trace labels this call isKeysPresent.
     */
    protected synchronized final boolean isAnyKeyPresent() {
        long t0 = System.currentTimeMillis();
        boolean res = CrystalNative.isAvailable();
        new StringBuilder("isKeysPresent(), res:").append(res)
                .append(", time: ").append(System.currentTimeMillis() - t0)
                .append("\n").toString();
        // Returns the native boolean as it is.
        return res == true;
    }
}
