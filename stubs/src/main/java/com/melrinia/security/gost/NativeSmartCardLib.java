package com.melrinia.security.gost;

/**
 * Stand-in for the JNI binding to the native smart-card key library (device-side, not part of
 * this build) that GostKeyStore, GostKeyConverter and RutokenCommands call. Its PSE context
 * accessors are the native crypto library's, so they go to CryptoCom's entry points; a key
 * container's path, password and status and the on-card key operations fail as an unloaded
 * native method would.
 */
public final class NativeSmartCardLib {

    private NativeSmartCardLib() {
    }

    private static UnsatisfiedLinkError absent() {
        return new UnsatisfiedLinkError("native smart-card key library is not present");
    }

    public static void setPath(long ctx, String path) {
        throw absent();
    }

    public static void setPassword(long ctx, char[] password) {
        throw absent();
    }

    public static void checkStatus(long ctx) {
        throw absent();
    }

    public static byte[] generateKey(long ctx, int algorithm, char[] pin) {
        throw absent();
    }

    public static int getKeyAlgorithm(long ctx, byte[] key, char[] pin) {
        throw absent();
    }

    public static void getPublicKey(long ctx, byte[] key, char[] pin, byte[] x, byte[] y) {
        throw absent();
    }

    public static byte[] sign(long ctx, byte[] key, char[] pin, char[] message) {
        throw absent();
    }

    public static void PSE_CTX_read(long ctx) {
        CryptoCom.PSE_CTX_read(ctx);
    }

    public static byte[] PSE_CTX_get_mkey(long ctx) {
        return CryptoCom.PSE_CTX_get_mkey(ctx);
    }

    public static void PSE_CTX_set_mkey(long ctx, byte[] data) {
        CryptoCom.PSE_CTX_set_mkey(ctx, data);
    }

    public static byte[] PSE_CTX_get_masks(long ctx) {
        return CryptoCom.PSE_CTX_get_masks(ctx);
    }

    public static void PSE_CTX_set_masks(long ctx, byte[] data) {
        CryptoCom.PSE_CTX_set_masks(ctx, data);
    }

    public static byte[] PSE_CTX_get_kek(long ctx) {
        return CryptoCom.PSE_CTX_get_kek(ctx);
    }

    public static void PSE_CTX_set_kek(long ctx, byte[] data) {
        CryptoCom.PSE_CTX_set_kek(ctx, data);
    }

    public static byte[] PSE_CTX_get_rand(long ctx) {
        return CryptoCom.PSE_CTX_get_rand(ctx);
    }

    public static void PSE_CTX_set_rand(long ctx, byte[] data) {
        CryptoCom.PSE_CTX_set_rand(ctx, data);
    }
}
