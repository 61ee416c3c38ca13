/*
 * Loads the JNI library and two companion libraries once, in the static initializer, then tells
 * native code which folder holds them. Any failure is rethrown as a RuntimeException, so the class
 * cannot initialize.
 */
package com.melrinia.signer;

final class Signer {

    static {
        try {
            String targetDir = NativeLibraryLoader.loadLibrary(
                    "MELRINIASignerJni",
                    "pkcs11-angara",
                    "rtpkcs11ecp"
            ).getAbsolutePath();

            setLoadLibraryFolder(targetDir);
        } catch (Throwable e) {
            throw new RuntimeException("Native libraries initialization error", e);
        }
    }

    private Signer() {
    }

    static native String getVersion();

    static native void setLanguage(int languageCode);

    static native String openSession(boolean iBankMode);

    static native void closeSession(String id);

    private static native void setLoadLibraryFolder(String folder);
}
