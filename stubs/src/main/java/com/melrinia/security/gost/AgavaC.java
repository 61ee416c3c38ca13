package com.melrinia.security.gost;

/**
 * Stand-in for the JNI binding to the native Agava-C crypto library (device-side, not part of
 * this build). canBeUsed() reports the library absent, so CryptoFactory refuses the "agava"
 * type and the pure-Java "std" factory is used; every native entry point fails as an unloaded
 * native method would.
 */
public final class AgavaC {

    private AgavaC() {
    }

    public static boolean canBeUsed() {
        return false;
    }

    private static UnsatisfiedLinkError absent() {
        return new UnsatisfiedLinkError("native Agava-C library is not present");
    }

    public static void mem_free(long p0) {
        throw absent();
    }

    public static int agava_GOST_R3410_clear(long p0) {
        throw absent();
    }

    public static int agava_Random(long p0, byte[] p1) {
        throw absent();
    }

    public static int agava_GOST_28147_ecb_clear(long p0) {
        throw absent();
    }

    public static int agava_GOST_28147_gamma_fb_clear(long p0) {
        throw absent();
    }

    public static int agava_GOST_28147_gamma_clear(long p0) {
        throw absent();
    }

    public static int agava_GOST_28147_mac_clear(long p0) {
        throw absent();
    }

    public static long agava_GOST_R3410() {
        throw absent();
    }

    public static int agava_GOST_R3410_init(long p0, long p1, long p2) {
        throw absent();
    }

    public static int agava_GOST_R3410_clear_private_key(long p0) {
        throw absent();
    }

    public static int agava_GOST_R3410_set_private_key(long p0, byte[] p1) {
        throw absent();
    }

    public static int agava_GOST_R3410_sign(long p0, byte[] p1, byte[] p2) {
        throw absent();
    }

    public static int agava_GOST_R3410_clear_public_key(long p0) {
        throw absent();
    }

    public static int agava_GOST_R3410_set_public_key(long p0, byte[] p1, byte[] p2) {
        throw absent();
    }

    public static int agava_GOST_R3410_verify(long p0, byte[] p1, byte[] p2) {
        throw absent();
    }

    public static int agava_GOST_28147_params_clear(long p0) {
        throw absent();
    }

    public static long agava_GOST_28147_Params() {
        throw absent();
    }

    public static int agava_GOST_28147_params_init(long p0, byte[] p1) {
        throw absent();
    }

    public static long agava_Random_State() {
        throw absent();
    }

    public static long clone_Agava_Random_State(long p0) {
        throw absent();
    }

    public static long agava_GOST_28147_ECB() {
        throw absent();
    }

    public static int agava_GOST_28147_ecb_init(long p0, long p1, long p2, byte[] p3) {
        throw absent();
    }

    public static int agava_GOST_28147_ecb_encrypt(long p0, byte[] p1, int p2, byte[] p3, int p4, int p5) {
        throw absent();
    }

    public static int agava_GOST_28147_ecb_decrypt(long p0, byte[] p1, int p2, byte[] p3, int p4, int p5) {
        throw absent();
    }

    public static long agava_GOST_28147_Gamma_FB() {
        throw absent();
    }

    public static int agava_GOST_28147_gamma_fb_init(long p0, long p1, long p2, byte[] p3, byte[] p4) {
        throw absent();
    }

    public static int agava_GOST_28147_gamma_fb_encrypt(long p0, byte[] p1, int p2, byte[] p3, int p4, int p5) {
        throw absent();
    }

    public static int agava_GOST_28147_gamma_fb_decrypt(long p0, byte[] p1, int p2, byte[] p3, int p4, int p5) {
        throw absent();
    }

    public static long agava_GOST_28147_Gamma() {
        throw absent();
    }

    public static int agava_GOST_28147_gamma_init(long p0, long p1, long p2, byte[] p3, byte[] p4) {
        throw absent();
    }

    public static int agava_GOST_28147_gamma_crypt(long p0, byte[] p1, int p2, byte[] p3, int p4, int p5) {
        throw absent();
    }

    public static long agava_GOST_28147_MAC() {
        throw absent();
    }

    public static int agava_GOST_28147_mac_update(long p0, byte[] p1, int p2, int p3) {
        throw absent();
    }

    public static int agava_GOST_28147_mac_final(long p0, byte[] p1) {
        throw absent();
    }

    public static int agava_GOST_28147_mac_init(long p0, long p1, long p2, byte[] p3, byte[] p4) {
        throw absent();
    }

    public static int agava_GOST_R3410_params_clear(long p0) {
        throw absent();
    }

    public static long agava_GOST_R3410_Params() {
        throw absent();
    }

    public static int agava_GOST_R3410_params_set(long p0, byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5, byte[] p6) {
        throw absent();
    }
}
