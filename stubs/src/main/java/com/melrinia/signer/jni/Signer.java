package com.melrinia.signer.jni;

/**
 * Stand-in for the JNI binding to the native signer library (MELRINIASignerJni with its PKCS#11
 * modules; device-side, not part of this build). It stands in for 004's signer/jni/Signer.java,
 * which loads that library when the class is first used. getVersion names this stand-in and
 * setLanguage keeps the language; opening a session fails as an unloaded native method would, so
 * no key store or key is ever offered.
 */
public final class Signer {

    static final String VERSION = "stand-in (no native signer library)";

    private static volatile int language;

    private Signer() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void setLanguage(int code) {
        language = code;
    }

    /**
     * MelriniaSigner always passes true for forceFirst.
     */
    public static String openSession(boolean forceFirst) {
        throw absent();
    }

    public static void closeSession(String sessionId) {
        throw absent();
    }

    private static UnsatisfiedLinkError absent() {
        return new UnsatisfiedLinkError("native signer library MELRINIASignerJni is not present");
    }
}
