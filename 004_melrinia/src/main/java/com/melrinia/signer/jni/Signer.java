/*
 * Native session management; the static block loads the JNI library and its dependencies once, on
 * first use of the class, then tells native code where they were unpacked.
 */
package com.melrinia.signer.jni;

import java.io.File;

public final class Signer {

    static {
        try {
            File tempDir = NativeLibraryLoader.loadLibrary("MELRINIASignerJni", "pkcs11-angara", "rtpkcs11ecp");
            setLoadLibraryFolder(tempDir.getAbsolutePath());
        } catch (Throwable t) {
            // A failure here surfaces as ExceptionInInitializerError, and later uses of the class
            // fail with NoClassDefFoundError.
            throw new RuntimeException("Native libraries initialization error", t);
        }
    }

    private Signer() {
    }

    public static native String getVersion();

    public static native void setLanguage(int language);

    /**
     * MelriniaSigner always passes true for forceFirst.
     */
    public static native String openSession(boolean forceFirst);

    public static native void closeSession(String sessionId);

    private static native void setLoadLibraryFolder(String localPath);
}
