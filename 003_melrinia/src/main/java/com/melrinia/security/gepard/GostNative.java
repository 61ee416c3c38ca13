/*
 * Declares the JNI entry points of one native library, plus Java helpers that turn their results
 * into exceptions. A static initializer tries to load the library once and records the outcome in
 * a flag, which isNativeLoaded exposes to callers before any native call. Every native method
 * returns a long handle from a no-argument allocator, an int status, or nothing from a void
 * release that takes a handle. MacContext shows the order a caller follows: allocate and pass the
 * handle to checkNotNull, initialize it and pass the status to checkError, run further calls, then
 * release the handle once. The int constants are passed as arguments or matched in checkError.
 */
package com.melrinia.security.gepard;

/**
 * Static holder for the native entry points, their status codes and the constants passed to them.
 * It is never instantiated.
 */
final class GostNative {

    /**
     * The field is declared above the static block, so its initializer runs first. If the
     * declaration moved below the block, this initializer would run after the block and reset a
     * successful load back to false.
     */
    private static boolean nativeLoaded = false;

    /**
     * Being private, this constructor leaves no way to create an instance from outside the class,
     * so every member is reached statically.
     */
    private GostNative() { }

    static {
        // Any failure while loading the library, including linkage errors, is caught so that class
        // initialization still succeeds. Callers must check isNativeLoaded() before using the
        // native methods.
        try {
            // The string is the library name handed to the loader. If this call throws, the
            // assignment below is skipped and control jumps straight to the catch.
            NativeLibraryLoader.loadNativeLibrary("ibank2gepard");
            // This line is reached only when the loader returns normally, so true means the load
            // call completed without throwing.
            nativeLoaded = true;
        } catch(Throwable e) {
            // Catching Throwable also covers Errors such as UnsatisfiedLinkError, which would
            // otherwise abort class initialization. The flag is already false at this point, so
            // this assignment only restates the failure case.
            nativeLoaded = false;
        }
    }

    /**
     * Returns false if loading threw. In that case every native method call will fail.
     */
    public static boolean isNativeLoaded() {
        // The JVM runs class initialization under its own lock, so every thread that reaches this
        // method sees the value the static block left. No retry path exists, so a failed load
        // stays failed for as long as the class stays loaded.
        return nativeLoaded;
    }

    /**
     * Maps a native status to an exception. Only ERR_OK returns normally. Every listed code throws
     * a RuntimeException with a fixed message, and any other value throws with the raw code in the
     * message, so a new native code never passes silently.
     */
    public static void checkError(int error) {
        // Every case label is a compile-time constant from this class, and Java rejects duplicate
        // labels. A new code that reuses an existing value would therefore fail to compile here
        // instead of shadowing an older message.
        switch (error) {
            case ERR_OK:
                // Returning is the only way out of this method that does not throw, so callers can
                // treat a normal return as success.
                return;
            // The ranges in these messages restate the condition the native side rejected.
            // Changing the text does not change any check.
            case ERR_CURVE_PRIME_RANGE:
                // Each case throws directly, so no case falls through into the next one.
                // Reordering the cases does not change which message a code gets.
                throw new RuntimeException("Condition 2^509<p<2^512 || 2^1020<p<2^1024 is ruled out");
            case ERR_P_NOT_PRIME:
                throw new RuntimeException("Parameter p is not prime");
            case ERR_A_RANGE:
                throw new RuntimeException("Condition 1 < a < p - 1 is ruled out");
            case ERR_Q_RANGE:
                throw new RuntimeException("Condition 2^254 < q < 2^256 is ruled out");
            case ERR_Q_NOT_PRIME:
                throw new RuntimeException("Parameter q is not prime");
            case ERR_Q_NOT_DIVISOR_P_MINUS_1:
                throw new RuntimeException("Parameter q can't be divided at p - 1");
            case ERR_A_POW_Q:
                // Example: checkError(0x26) matches ERR_A_POW_Q and throws with this message.
                // checkError(0x25) matches the case above it and throws a different message.
                throw new RuntimeException("Condition a^q = 1 (mod p) is ruled out");
            case ERR_Y_RANGE:
                throw new RuntimeException("Condition 1 < y < p is ruled out");
            case ERR_Y_POW_Q:
                throw new RuntimeException("Condition y^q = 1 (mod p) is ruled out");
            case ERR_X_RANGE:
                throw new RuntimeException("Condition 0 < x < q is ruled out");
            case ERR_GENERATOR_POLY:
                throw new RuntimeException("Incorrect generator polynomial ");
            case ERR_M_INVALID:
                throw new RuntimeException("Incorrect m of GF(2^m)");
            case ERR_A_NOT_BIT:
                throw new RuntimeException("Parameter a does not equal of 0 or 1");
            case ERR_B_NOT_IN_FIELD:
                throw new RuntimeException("Parameter b does not belong to GF(2^m)");
            case ERR_B_ZERO:
                throw new RuntimeException("Parameter b is zero");
            case ERR_N_RANGE:
                throw new RuntimeException("Condition n > 2 is ruled out");
            case ERR_N_BIT_LENGTH:
                throw new RuntimeException("Bit length of n is greater than m of GF(2^m)");
            case ERR_N_NOT_PRIME:
                throw new RuntimeException("Parameter n is not prime");
            case ERR_MOV_CONDITION:
                throw new RuntimeException("Menezes-Okamoto-Vanstone condition is ruled out");
            case ERR_N_TOO_SMALL:
                // ERR_N_TOO_SMALL is 0x59 and has its own case, so that code never reaches
                // default. Only values without a case, such as the unassigned 0x5F, fall through
                // to the generic message.
                throw new RuntimeException("Condition n >= max(2^160, 4 * sqrt(2^m) + 4) is ruled out");
            case ERR_BASE_X_RANGE:
                throw new RuntimeException("Position of a base point doesn't belong to GF(2^m)");
            case ERR_BASE_NOT_ON_CURVE:
                throw new RuntimeException("Base point does not belong to elliptic curve");
            case ERR_BASE_ORDER:
                throw new RuntimeException("Base point order does not equal to n");
            case ERR_D_RANGE_L:
                throw new RuntimeException("Condition 0 < L(d) < L(n) is ruled out");
            case ERR_PUBKEY_X_RANGE:
                throw new RuntimeException("Position of public key does not belong to GF(2^m)");
            case ERR_PUBKEY_NOT_ON_CURVE:
                throw new RuntimeException("Public key does not belong to an elliptic curve");
            case ERR_COMPRESSED_POINT:
                throw new RuntimeException("Incorrect compressed point of elliptic curve");
            case ERR_D_RANGE:
                throw new RuntimeException("Condition 0 < d < n is ruled out");
            case ERR_REMOTE_PUBKEY:
                throw new RuntimeException("Incorrect remote public key");
            // Common errors
            case ERR_INVALID_SBOX:
                // ERR_INVALID_SBOX and ERR_CROSSED_BUFFERS are handled here like the codes 0x01 to
                // 0x0A. The exception type is the same for every code, so callers can tell codes
                // apart only by message.
                throw new RuntimeException("Incorrect sbox");
            case ERR_CROSSED_BUFFERS:
                throw new RuntimeException("Source and destination buffers are crossed");
            case ERR_CORRUPT_CONTEXT:
                throw new RuntimeException("Incorrect/corrupted context");
            case ERR_UNINITIALIZED_CONTEXT:
                throw new RuntimeException("Uninitialized context");
            case ERR_INVALID_PARAMS_ID:
                throw new RuntimeException("Incorrect parameters ID");
            case ERR_UNSUPPORTED_PLATFORM:
                throw new RuntimeException("Unsupported method for current platform");
            case ERR_MEMORY:
                throw new RuntimeException("Memory allocation error");
            case ERR_ILLEGAL_SIGN:
                throw new RuntimeException("Illegal sign");
            case ERR_ILLEGAL_OPT_LEVEL:
                throw new RuntimeException("Illegal optimization level");
            case ERR_CALLBACK_FAILED:
                throw new RuntimeException("Callback function were finished with an error");
            case ERR_OPT_DATA_MISMATCH:
                throw new RuntimeException("Optimization data mismatch of parameters");
            case ERR_ILLEGAL_OPT_DATA_SIZE:
                throw new RuntimeException("Illegal size of optimization data");
            default:
                // Example: checkError(0x5F) has no case and throws "Unknown error code: 95",
                // because the int is printed in decimal. A negative or very large status takes
                // this same path.
                throw new RuntimeException("Unknown error code: " + error);
        }
    }

    /**
     * Native allocators return zero on failure. This check turns that into an exception before the
     * handle is used or stored further.
     */
    public static void checkNotNull(long handle) {
        // Zero is the only rejected value. Any other long passes, including negative ones such as
        // -1, so this check alone cannot catch every invalid handle.
        if (handle == 0) {
            // The message does not name which allocator failed, so a caller that needs that detail
            // must catch the exception and add it.
            throw new RuntimeException("The value is NULL");
        }
    }

    // Errors. Starts for 0x00
    public static final int ERR_OK = 0x00;
    /**
     * Codes 0x01 to 0x0A are common failures, not tied to one algorithm.
     */
    public static final int ERR_MEMORY = 0x01;
    /**
     * These are compile-time constants, so javac copies their values into every class that uses
     * them. Changing a value here affects other classes only after they are recompiled.
     */
    public static final int ERR_CORRUPT_CONTEXT = 0x02;
    public static final int ERR_UNINITIALIZED_CONTEXT = 0x03;
    public static final int ERR_INVALID_PARAMS_ID = 0x04;
    public static final int ERR_ILLEGAL_OPT_LEVEL = 0x05;
    public static final int ERR_ILLEGAL_OPT_DATA_SIZE = 0x06;
    public static final int ERR_OPT_DATA_MISMATCH = 0x07;
    public static final int ERR_ILLEGAL_SIGN = 0x08;
    public static final int ERR_CALLBACK_FAILED = 0x09;
    public static final int ERR_UNSUPPORTED_PLATFORM = 0x0A;

    // Specifics errors for algorithms
    public static final int ERR_INVALID_SBOX = 0x10;
    /**
     * 0x10 and 0x11 relate to sboxes and buffers. 0x20 to 0x29 are prime-field parameter and key
     * checks. 0x50 to 0x63 are GF(2^m) curve checks. 0x5F is not assigned.
     */
    public static final int ERR_CROSSED_BUFFERS = 0x11;
    /**
     * The prime-field codes are contiguous from 0x20. A new code in this group would need a value
     * outside the ones already taken, plus a matching case in checkError.
     */
    public static final int ERR_CURVE_PRIME_RANGE = 0x20;
    public static final int ERR_P_NOT_PRIME = 0x21;
    public static final int ERR_A_RANGE = 0x22;
    public static final int ERR_Q_RANGE = 0x23;
    public static final int ERR_Q_NOT_PRIME = 0x24;
    public static final int ERR_Q_NOT_DIVISOR_P_MINUS_1 = 0x25;
    public static final int ERR_A_POW_Q = 0x26;
    public static final int ERR_Y_RANGE = 0x27;
    public static final int ERR_Y_POW_Q = 0x28;
    public static final int ERR_X_RANGE = 0x29;
    /**
     * The GF(2^m) group starts at 0x50. Its values continue past the unassigned 0x5F up to 0x63.
     */
    public static final int ERR_GENERATOR_POLY = 0x50;
    public static final int ERR_M_INVALID = 0x51;
    public static final int ERR_A_NOT_BIT = 0x52;
    public static final int ERR_B_NOT_IN_FIELD = 0x53;
    public static final int ERR_B_ZERO = 0x54;
    public static final int ERR_N_RANGE = 0x55;
    public static final int ERR_N_BIT_LENGTH = 0x56;
    public static final int ERR_N_NOT_PRIME = 0x57;
    public static final int ERR_MOV_CONDITION = 0x58;
    public static final int ERR_N_TOO_SMALL = 0x59;
    public static final int ERR_BASE_X_RANGE = 0x5A;
    public static final int ERR_BASE_NOT_ON_CURVE = 0x5B;
    public static final int ERR_BASE_ORDER = 0x5C;
    public static final int ERR_D_RANGE_L = 0x5D;
    public static final int ERR_PUBKEY_X_RANGE = 0x5E;
    public static final int ERR_PUBKEY_NOT_ON_CURVE = 0x60;
    public static final int ERR_COMPRESSED_POINT = 0x61;
    public static final int ERR_D_RANGE = 0x62;
    public static final int ERR_REMOTE_PUBKEY = 0x63;

    /**
     * Flag values passed as int arguments to native calls.
     */
    public static final int FLAG_OFF = 0x00;
    /**
     * Only 0 and 1 are named. Any other int would still compile when passed where a flag is
     * expected, because the parameters are plain int.
     */
    public static final int FLAG_ON = 0x01;

    /**
     * Plain ordinal identifiers from 0 to 16, passed through unchanged to native code.
     */
    public static final int OPT_ID_0 = 0x00;
    /**
     * Values here overlap other groups: OPT_ID_1 equals ERR_MEMORY and OPT_ID_16 equals
     * ERR_INVALID_SBOX. A bare int therefore does not show which group it came from.
     */
    public static final int OPT_ID_1 = 0x01;
    public static final int OPT_ID_2 = 0x02;
    public static final int OPT_ID_3 = 0x03;
    public static final int OPT_ID_4 = 0x04;
    public static final int OPT_ID_5 = 0x05;
    public static final int OPT_ID_6 = 0x06;
    public static final int OPT_ID_7 = 0x07;
    public static final int OPT_ID_8 = 0x08;
    public static final int OPT_ID_9 = 0x09;
    public static final int OPT_ID_10 = 0x0A;
    public static final int OPT_ID_11 = 0x0B;
    public static final int OPT_ID_12 = 0x0C;
    public static final int OPT_ID_13 = 0x0D;
    public static final int OPT_ID_14 = 0x0E;
    public static final int OPT_ID_15 = 0x0F;
    public static final int OPT_ID_16 = 0x10;

    /**
     * Mode numbers from 0 to 8. GostCipher forwards its modeParams value as one of these.
     */
    public static final int MODE_0 = 0x00;
    /**
     * MODE_8 is the highest mode named. Nothing in this class checks a mode argument against this
     * range before passing it on.
     */
    public static final int MODE_1 = 0x01;
    public static final int MODE_2 = 0x02;
    public static final int MODE_3 = 0x03;
    public static final int MODE_4 = 0x04;
    public static final int MODE_5 = 0x05;
    public static final int MODE_6 = 0x06;
    public static final int MODE_7 = 0x07;
    public static final int MODE_8 = 0x08;

    /**
     * Curve kind numbers from 0 to 14, passed as int arguments.
     */
    public static final int CURVE_KIND_0 = 0x00;
    /**
     * Like the other groups, these are unconstrained ints. A value above 14 reaches native code
     * unchanged if a caller passes one.
     */
    public static final int CURVE_KIND_1 = 0x01;
    public static final int CURVE_KIND_2 = 0x02;
    public static final int CURVE_KIND_3 = 0x03;
    public static final int CURVE_KIND_4 = 0x04;
    public static final int CURVE_KIND_5 = 0x05;
    public static final int CURVE_KIND_6 = 0x06;
    public static final int CURVE_KIND_7 = 0x07;
    public static final int CURVE_KIND_8 = 0x08;
    public static final int CURVE_KIND_9 = 0x09;
    public static final int CURVE_KIND_10 = 0x0A;
    public static final int CURVE_KIND_11 = 0x0B;
    public static final int CURVE_KIND_12 = 0x0C;
    public static final int CURVE_KIND_13 = 0x0D;
    public static final int CURVE_KIND_14 = 0x0E;

    /**
     * This call takes no handle, so it can run before any allocator has been called. Its int
     * result follows the same status convention and is meant for checkError.
     */
    public static native int lIIII1IllI(byte[] data);

    /**
     * This call needs two handles, so both must come from allocators and pass checkNotNull first.
     */
    public static native int l1Il11lI(long context, long paramsContext, byte[] data);

    /**
     * Allocators in this class return a long handle, zero on failure. Each handle is paired with a
     * void release method and must be freed exactly once.
     */
    public static native long l1ll1lllI();

    /**
     * MacContext calls this right after allocating, with its keyHash, and before any other call on
     * that handle. It passes the returned status to checkError, so a rejected key makes its
     * constructor throw.
     */
    public static native int l1III11l1(long context, byte[] data);

    public static native int lIIl1I11I(long context, byte[] first, byte[] second, byte[] third, byte[] fourth);

    /**
     * MacContext calls this once per update, with no limit on the number of calls, and serializes
     * the calls on one handle through synchronized methods.
     */
    public static native int ll1llll1I(long context, byte[] data);

    /**
     * MacContext passes its caller's output array here from doFinal. This class sets no size for
     * that array.
     */
    public static native int lIl11IlIl(long context, byte[] data);

    /**
     * MacContext calls this only from finalize and uses the same handle value it got from the
     * allocator. A second call with the same value would break the exactly-once rule.
     */
    public static native void Ill1II1II(long context);

    /**
     * This allocator is followed by calls that take its handle and by a void release, l1Il111I.
     * Together these form one allocate, use, release group.
     */
    public static native long IlI1IlIl1();

    public static native int lI1I1I11I(long context, int value);

    public static native int II1llIl(long context, byte[] data);

    public static native int IIIIlll(long context, byte[] data);

    public static native void l1Il111I(long context);

    public static native int IIIlIlI1(long context, byte[] data);

    public static native long ll1l1Il();

    /**
     * The int parameter is named mode and is separate from the byte[] key, so a mode number and
     * key bytes arrive together in one call.
     */
    public static native int l1llI1Il(long context, long paramsContext, int mode, byte[] key);

    /**
     * Offset and length select the region of each array used. Overlapping source and destination
     * may be reported as ERR_CROSSED_BUFFERS.
     */
    public static native int lI11lII(long context, byte[] input, int inputOffset, byte[] output, int outputOffset,
            int length);

    public static native void llllIll1(long context);

    /**
     * Like every allocator here, this one takes no arguments. A zero result should go to
     * checkNotNull before the handle is passed to the calls below.
     */
    public static native long ll1l1lll();

    public static native int lIll11I(long context, long paramsContext, byte[] first, byte[] second);

    /**
     * This call has the same offset and length parameters as lI11lII. Nothing on the Java side
     * checks them against the array lengths before the call.
     */
    public static native int llI1lI1I(long context, byte[] input, int inputOffset, byte[] output, int outputOffset,
            int length);

    public static native int ll1llI11(long context, byte[] data);

    public static native void II1l1I1II(long context);

    public static native long lI1ll();

    public static native int lI11Il1I(long context, long paramsContext, int mode, byte[] first, byte[] second);

    public static native int I1IllI(long context, byte[] input, int inputOffset, byte[] output, int outputOffset,
            int length);

    public static native void llI11Ill1(long context);

    public static native long I1I1l11();

    public static native int ll1Il11lI(long context, long paramsContext, byte[] data);

    /**
     * Only offset and length describe the region of data used. The Java side does not check that
     * offset plus length fits within data.length.
     */
    public static native int II1l11III(long context, byte[] data, int offset, int length);

    public static native int II1IIl1ll(long context, byte[] data);

    public static native void llll1l1ll(long context);

    public static native long l1IIl1Il();

    public static native int IllI1lIl(long context, long paramsContext, byte[] data);

    public static native int lllIIIlI1(long context, byte[] data, int offset, int length);

    public static native int l1ll1I111(long context, byte[] data);

    public static native void lIIIIIl1l(long context);

    public static native long l1I1I1lI1();

    /**
     * The int argument goes straight through to native code. No constant group in this class is
     * tied to it by type.
     */
    public static native int l111lll1(long context, int value);

    public static native int l1Il11I1(long context, byte[] first, byte[] second, byte[] third);

    public static native int IIllII1I(long context, long paramsContext, int value);

    public static native int ll1lll1Il(long context, byte[] first, byte[] second, byte[] third);

    public static native void IIIII1ll1(long context);

    public static native int ll1IllI1l(long context, long paramsContext, byte[] first, byte[] second);

    public static native int IlIl1IIll(long context, byte[] first, byte[] second);

    public static native int lI1ll1lll(long context, byte[] data);

    public static native long lIII11Il();

    public static native int Il11I11II(long context, long paramsContext, byte[] data, long extraContext);

    public static native int Il1lI1I1(long context, byte[] first, byte[] second);

    public static native int lll11IllI(long context, long paramsContext, byte[] first, byte[] second);

    public static native int lIl1l1(long context, long paramsContext, byte[] data);

    public static native int I1lI1lI(long context, byte[] first, byte[] second);

    public static native int II111lII1(long context, long paramsContext, long extraContext, byte[] first,
            byte[] second);

    public static native void lIIl111lI(long context);

    /**
     * Native code can write into a long[], but not into a long passed by value. The handles array
     * therefore differs from the plain long context argument.
     */
    public static native int lIII1llII1(long[] handles, long context, int value);

    public static native int lI111I1l(long[] handles, long context, byte[] data, int value);

    /**
     * A byte[][] passes several separate arrays in one argument. Each inner array can have its own
     * length.
     */
    public static native int lI1lIll1(long context, long paramsContext, byte[][] buffers);

    public static native int lIIlIllI(long[] handles, long context, byte[] data);

    public static native void lI11lll1I(long context);

    public static native long lIlI11111();

    public static native int ll11l11Il(long context, int value);

    /**
     * The int[] and the plain int are separate parameters, so one call carries both an array of
     * values and a single value.
     */
    public static native int I1llI1lII(long context, int[] values, int value, byte[] first, byte[] second,
            byte[] third, byte[] fourth);

    public static native int I111Ill1l(long context, int[] values, int value, byte[] first, byte[] second,
            byte[] third);

    public static native int lIll1lll1(long context, int firstValue, int secondValue, byte[] first, byte[] second,
            byte[] third, byte[] fourth);

    public static native int llIlI1l11(long context, int firstValue, int secondValue, byte[] first, byte[] second,
            byte[] third);

    public static native int lI11111l1(long context);

    /**
     * This is the only declaration in its group with three int[] parameters. The five byte[]
     * arguments follow them in order.
     */
    public static native int IlIll1lI1(long context, int[] firstValues, int[] secondValues, int[] thirdValues,
            byte[] first, byte[] second, byte[] third, byte[] fourth, byte[] fifth);

    public static native int l1IIlIIl(long context, int[] firstValues, int[] secondValues, byte[] first,
            byte[] second, byte[] third, byte[] fourth, byte[] fifth);

    public static native int Ill1I1IIl(long context, int[] values);

    public static native void I11lll1l(long context);

    public static native int lI1I111I1(long context, long paramsContext, byte[] first, byte[] second, byte[] third);

    public static native int II111111(long context, byte[] first, byte[] second, byte[] third);

    public static native int I11lllIlI(long context, byte[] first, byte[] second, byte[] third);

    public static native int I1l11l1lI(long context, byte[] first, byte[] second, byte[] third);

    public static native long IlIII();

    public static native int lI1111(long context, long paramsContext, byte[] data, long extraContext);

    public static native int IlIllllIl(long context, byte[] first, byte[] second);

    public static native int l1I1111(long context, long paramsContext, byte[] first, byte[] second);

    public static native int l1l11I1(long context, long paramsContext, byte[] first, byte[] second);

    public static native int II1llIlI(long context, byte[] first, byte[] second);

    public static native int llIl1IIlI(long context, long paramsContext, long extraContext, byte[] first,
            byte[] second);

    public static native void l11l(long context);

    /**
     * IlIlIl, lIllI1111, l1l1II1l1 and IIl have the same parameter shapes as lIII1llII1,
     * lIll1lll1's neighbours lI1lIll1 and lIIlIllI above, except that lIllI1111 takes two arrays
     * instead of one.
     */
    public static native int IlIlIl(long[] handles, long context, int value);

    public static native int lIllI1111(long[] handles, long context, byte[] first, byte[] second, int value);

    public static native int l1l1II1l1(long context, long paramsContext, byte[][] buffers);

    public static native int IIl(long[] handles, long context, byte[] data);

    public static native void l1lIIllI1(long context);

    /**
     * l1IlI1l and lII1lI1I have identical signatures. Swapping one call for the other would
     * compile without warning.
     */
    public static native int l1IlI1l(long context, byte[] first, byte[] second, byte[] third, byte[] fourth,
            byte[] fifth);

    public static native int lII1lI1I(long context, byte[] first, byte[] second, byte[] third, byte[] fourth,
            byte[] fifth);

    public static native int l111I1l11(long context, long paramsContext, byte[] first, byte[] second, byte[] third,
            byte[] fourth, byte[] fifth);

    public static native int III11Ill1(long context, long paramsContext, byte[] first, byte[] second, byte[] third,
            byte[] fourth, byte[] fifth);

    /*
     * Entry points of the acceleration cache (OptimizationCache), declared under the names it
     * calls them by.
     */
    public static native int precomputeLongs(long[] handles, long context, int level);
    /**
     * This call differs from precomputeLongs only by the extra byte[] key placed before level.
     */
    public static native int precomputeLongsKeyed(long[] handles, long context, byte[] key, int level);
    /**
     * Unlike precomputeLongs and importLongs, this call takes a single handle rather than a
     * long[]. It writes through a byte[][] output argument.
     */
    public static native int exportPrecomputedLongs(long handle, long context, byte[][] output);
    /**
     * importLongs takes a byte[] and a long[] handles array, the reverse shape of
     * exportPrecomputedLongs.
     */
    public static native int importLongs(long[] handles, long context, byte[] data);
    /**
     * This is the only cache entry point without a long[] handles parameter, and it takes three
     * separate byte[] arguments.
     */
    public static native int deriveCacheKeys(long context, byte[] first, byte[] second, byte[] third);
    public static native int precomputeLongsLevel(long[] handles, long context, int level);
    public static native int precomputeLongsBuffers(long[] handles, long context, byte[] first, byte[] second,
            int level);
    /**
     * exportPrecomputedBlocks and importPrecomputedBlocks mirror the export and import pair above,
     * with the same parameter shapes.
     */
    public static native int exportPrecomputedBlocks(long handle, long context, byte[][] output);
    public static native int importPrecomputedBlocks(long[] handles, long context, byte[] data);
    /**
     * This signature has the same shape as l1IIlIIl and hashToFieldCompact: a handle, two int[]
     * arrays and five byte[] arrays.
     */
    public static native int deriveFlagParams(long context, int[] flagSize, int[] flagLength, byte[] h, byte[] c,
            byte[] d, byte[] f, byte[] e);
    /**
     * This signature has the same shape as IlIll1lI1 and hashToFieldExpanded, with three int[]
     * arrays before the five byte[] arguments.
     */
    public static native int deriveParams(long context, int[] stripes, int[] size, int[] flagLength, byte[] h,
            byte[] c, byte[] d, byte[] f, byte[] e);

    // Entry points under the names the cipher, digest and sign engines call them by.
    public static native int computeSignatureNative(long context, byte[] a1, byte[] a2);
    /**
     * Every create and new allocator below returns a long handle, zero on failure, so each result
     * should pass checkNotNull before use.
     */
    public static native long createContext();
    public static native long createDstuEngine();
    public static native long createGostEngine();
    public static native long createHashState();
    public static native long createHashTable();
    public static native long createParamsContext();
    public static native long createSignContext();
    /**
     * engineCrypt and gammaCrypt share the offset and length shape of lI11lII.
     */
    public static native int engineCrypt(long context, byte[] input, int inOff, byte[] output, int outOff, int len);
    public static native int finishSignature(long context, byte[] a1, byte[] a2, byte[] a3);
    /**
     * Each free and release method returns void, so a failure there cannot be reported back
     * through checkError.
     */
    public static native void freeCipherContext(long context);
    public static native void freeContext(long context);
    public static native void freeDstuEngine(long context);
    public static native void freeEngineTable(long context);
    public static native void freeGammaTable(long context);
    public static native void freeGostEngine(long context);
    public static native void freeHashState(long context);
    public static native void freeHashTable(long context);
    public static native void freeParams(long context);
    public static native void freeRandomContext(long context);
    public static native void freeSignContext(long context);
    public static native void freeSignParams(long context);
    public static native int gammaCrypt(long context, byte[] input, int inOff, byte[] output, int outOff, int len);
    public static native int getSignLength(long context, int[] a1);
    /**
     * This call takes only a handle and an output array. A digest sequence would begin with
     * hashInit and then call hashUpdate.
     */
    public static native int hashFinal(long context, byte[] hash);
    /**
     * hashInit takes a second long handle next to its context, so both handles must come from
     * allocators and pass checkNotNull first.
     */
    public static native int hashInit(long context, long a1, byte[] a2);
    public static native int hashToFieldCompact(long context, int[] a1, int[] a2, byte[] a3, byte[] a4, byte[] a5, byte[] a6, byte[] a7);
    public static native int hashToFieldExpanded(long context, int[] a1, int[] a2, int[] a3, byte[] a4, byte[] a5, byte[] a6, byte[] a7, byte[] a8);
    /**
     * inOff and inLen select the region of input used, and nothing on the Java side bounds-checks
     * them.
     */
    public static native int hashUpdate(long context, byte[] input, int inOff, int inLen);
    public static native int initCipherContext(long context, byte[] a1);
    public static native int initDstuEngine(long context, long a1, byte[] a2, long a3);
    public static native int initGostEngine(long context, long a1, byte[] a2, long a3);
    public static native int initHashSBox(long context, byte[] a1);
    /**
     * initOnbParams has the same shape as lIll1lll1, with two plain ints before four byte[]
     * arguments.
     */
    public static native int initOnbParams(long context, int a1, int a2, byte[] a3, byte[] a4, byte[] a5, byte[] a6);
    /**
     * initPolyParams has the same shape as I1llI1lII: an int[], an int and four byte[] arguments.
     */
    public static native int initPolyParams(long context, int[] a1, int a2, byte[] a3, byte[] a4, byte[] a5, byte[] a6);
    public static native int initSignContext(long context, byte[] a1);
    public static native int initSignCustom(long context, byte[] a1, byte[] a2, byte[] a3);
    /**
     * initSignStandard and initStandardParams each take a single int. Callers can pass one of the
     * int constant groups here, but the type system does not require it.
     */
    public static native int initSignStandard(long context, int a1);
    public static native int initStandardParams(long context, int a1);
    public static native int loadSignParams(long context, byte[] a1, byte[] a2, byte[] a3);
    /**
     * These allocators also return zero on failure, so each result should pass checkNotNull before
     * use.
     */
    public static native long newCipherContext();
    public static native long newEngineTable();
    public static native long newGammaTable();
    public static native long newSignContext();
    public static native int prepareDigest(long context, byte[] a1, byte[] a2, byte[] a3);
    public static native int prepareNativeSigner(long context, long a1, byte[] a2, byte[] a3, byte[] a4);
    public static native int prepareSignature(long context, long a1, byte[] a2, byte[] a3);
    /**
     * releaseDstuHandle and releaseGostHandle are void like the free calls, so nothing reports
     * whether the release succeeded.
     */
    public static native void releaseDstuHandle(long context);
    public static native void releaseGostHandle(long context);
    public static native int seedContext(long context, byte[] a1);
    /**
     * setEngineKeyIv has the same shape as lI11Il1I: two handles, an int, then two byte[]
     * arguments.
     */
    public static native int setEngineKeyIv(long context, long a1, int a2, byte[] a3, byte[] a4);
    public static native int setGammaKeyIv(long context, long a1, byte[] a2, byte[] a3);
    public static native int setSignKey(long context, byte[] a1);
    public static native int signDigest(long context, long a1, byte[] a2, byte[] a3);
    public static native int signHash(long context, long a1, byte[] a2, byte[] a3);
    public static native int signHashNative(long context, byte[] a1, byte[] a2, byte[] a3);
    public static native int updateDigest(long context, long a1, byte[] a2, byte[] a3);
    public static native int updateHash(long context, long a1, byte[] a2);
    /**
     * verifyDigest and verifySignature take three handles before two byte[] arguments, the same
     * shape as II111lII1 and llIl1IIlI.
     */
    public static native int verifyDigest(long context, long a1, long a2, byte[] a3, byte[] a4);
    /**
     * The int result is a status under the same convention, so a caller passing it to checkError
     * gets an exception for every code except ERR_OK.
     */
    public static native int verifySignature(long context, long a1, long a2, byte[] a3, byte[] a4);
}
