package com.melrinia.security.gost;

/**
 * Stand-in for the JNI binding to the native Crypto-C 2 crypto library (device-side, not part of
 * this build). canBeUsed() reports the library absent, so CryptoFactory refuses the "crc2"
 * type and the pure-Java "std" factory is used; every native entry point fails as an unloaded
 * native method would.
 */
public final class CryptoC2 {

    private CryptoC2() {
    }

    public static boolean canBeUsed() {
        return false;
    }

    private static UnsatisfiedLinkError absent() {
        return new UnsatisfiedLinkError("native Crypto-C 2 library is not present");
    }

    public static void mem_free(long p0) {
        throw absent();
    }

    public static long cryptoc2_LPoint() {
        throw absent();
    }

    public static void mem_read(long p0, int p1, byte[] p2, int p3, int p4) {
        throw absent();
    }

    public static void mem_write(long p0, int p1, byte[] p2, int p3, int p4) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_clear(long p0) {
        throw absent();
    }

    public static void cryptoc2__InitGost(byte[] p0, byte[] p1) {
        throw absent();
    }

    public static int cryptoc2_Mask_SecretKey_(long p0, byte[] p1) {
        throw absent();
    }

    public static void cryptoc2__GOSTE(byte[] p0, byte[] p1, byte[] p2, byte[] p3) {
        throw absent();
    }

    public static void cryptoc2__GOSTA(byte[] p0, byte[] p1, byte[] p2, byte[] p3) {
        throw absent();
    }

    public static void cryptoc2__GOSTD(byte[] p0, byte[] p1, byte[] p2, byte[] p3) {
        throw absent();
    }

    public static long cryptoc2_RND_State() {
        throw absent();
    }

    public static int cryptoc2_RND_set_seed(long p0, byte[] p1) {
        throw absent();
    }

    public static int cryptoc2_RND_gen(long p0, byte[] p1) {
        throw absent();
    }

    public static long cryptoc2_LR34_10_2001() {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_set_secret_key(long p0, byte[] p1) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_gen_public_key(long p0) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_get_public_key(long p0, long p1) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_clear_secret_key(long p0) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_clear_public_key(long p0) {
        throw absent();
    }

    public static long cryptoc2_COM_State() {
        throw absent();
    }

    public static int cryptoc2_COM_State_params_clear(long p0) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_sign(long p0, byte[] p1, byte[] p2) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_set_public_key(long p0, long p1) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_verify(long p0, byte[] p1, byte[] p2) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_gen_secret_key(long p0) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_get_secret_key(long p0, byte[] p1) {
        throw absent();
    }

    public static int cryptoc2_LR34_10_2001_set_parms(long p0, long p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5, long p6) {
        throw absent();
    }

    public static int cryptoc2_ExtractKeyContainer(long p0, byte[] p1, byte[] p2, byte[] p3) {
        throw absent();
    }

    public static int cryptoc2_MakeKeyContainer(long p0, byte[] p1, byte[] p2, byte[] p3) {
        throw absent();
    }

    public static int utils_FindWindowByTitle(String p0) {
        throw absent();
    }

    public static void utils_CenterWindow(int p0, int p1, int p2, int p3, int p4) {
        throw absent();
    }

    public static void utils_SetWindowTitle(int p0, String p1) {
        throw absent();
    }

    public static void utils_CloseWindow(int p0) {
        throw absent();
    }
}
