/*
 * Declares static native methods bound to the library that the static initializer loads through
 * Utils.loadLibrary, so the library is loaded before any native call can run. lIlIlI1I1 maps an
 * int to a long, and every other method takes a long handle as its first parameter.
 */
package com.melrinia.security.gost;

import com.melrinia.jni.Utils;

public class II11IllIl extends CryptoCom {
    static {
        Utils.loadLibrary("ibank2sccom");
    }

    /**
     * The derived constants are 0x20004 and 0x20005.
     */
    public static final int STATUS_BASE = 0x20000;
    public static final int STATUS_BASE_PLUS_4 = STATUS_BASE + 0x04;
    public static final int STATUS_BASE_PLUS_5 = STATUS_BASE + 0x05;

    public static native byte[] IIIl1lll(long handle, int index, char[] pin);
    public static native void lIII11llII(long handle, byte[] data, char[] oldPin, byte[] newPin, byte[] confirmPin);
    public static native byte[] lIlIIlIIl(long handle, byte[] data, char[] password);
    public static native int IllII1Il1(long handle, byte[] desKey, char[] password);
    public static native byte[] I11l11l1(long handle, byte[] desKey, char[] oldPin, char[] newPin);
    public static native byte[] lIlIIlI1I(long handle, byte[] data, char[] password, byte[] desKey);
    public static native void lIIIl11lI(long handle, String fid);
    public static native void III1ll1I(long handle, char[] pinBytes);
    public static native void lI1lIlI11(long handle);
    public static native long lIlIlI1I1(int index);
    public static native void Il1II1l1I(long handle);
    public static native void ll1IIlI1I(long handle, byte[] data, int offset, int command);
    public static native byte[] lII1II11l(long handle);
    public static native void l1l1l11lI(long handle);
    public static native void I1Ill1Ill(long handle);
}
