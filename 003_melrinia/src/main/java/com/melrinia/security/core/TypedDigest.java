/*
 * Picks one HashDigest implementation in the constructor from an integer type code, and forwards
 * each shown call to it unchanged, so all hashing state lives in that single delegate.
 */
package com.melrinia.security.core;

/**
 * <p>Digest that delegates to one of several implementations chosen by type.
 */
public final class TypedDigest implements HashDigest {

    public static final int DIGEST_TYPE_0 = 0;
    public static final int DIGEST_TYPE_1 = 1;
    public static final int DIGEST_TYPE_2 = 2;
    public static final int DIGEST_TYPE_3 = 3;
    public static final int DIGEST_TYPE_4 = 4;
    public static final int DIGEST_TYPE_5 = 5;
    public static final int DIGEST_TYPE_6 = 6;
    public static final int DIGEST_TYPE_7 = 7;
    public static final int DIGEST_TYPE_8 = 8;
    public static final int DIGEST_TYPE_9 = 9;

    /**
     * Fixed at construction and never replaced, so reset, update and finalisation all act on the
     * same underlying instance.
     */
    private final HashDigest delegate;

    /**
     * Valid types run from 0 to 9, and the sBox argument is read only for type 7.
     */
    public TypedDigest(int type, SBox sBox) {
        switch (type) {
            case DIGEST_TYPE_0:
                delegate = new Sha1Digest();
                break;
            case DIGEST_TYPE_1:
                delegate = new Hash224Digest();
                break;
            case DIGEST_TYPE_2:
                delegate = new SHA256Digest();
                break;
            case DIGEST_TYPE_3:
                delegate = new Sha384Digest();
                break;
            case DIGEST_TYPE_4:
                delegate = new Sha512Digest();
                break;
            case DIGEST_TYPE_5:
                delegate = new TruncatedLongDigest();
                break;
            case DIGEST_TYPE_6:
                delegate = new MD5Digest();
                break;
            case DIGEST_TYPE_7:
                // A null sBox falls back to SBox.sBox8, so new TypedDigest(7) and new
                // TypedDigest(7, null) build the same engine.
                if (sBox == null) {
                    delegate = new HashEngine(SBox.sBox8);
                } else {
                    delegate = new HashEngine(sBox);
                }
                break;
            case DIGEST_TYPE_8:
                // Types 8 and 9 ignore the caller's sBox and always use their own fixed tables.
                delegate = new HashEngine(SBox.sBox1);
                break;
            case DIGEST_TYPE_9:
                delegate = new HashEngine(SBox.sBox2);
                break;
            // Any type outside 0 to 9 throws here, which guarantees delegate is never left null.
            default:
                throw new IllegalArgumentException("invalid type digest");
        }
    }

    /**
     * Passes a null sBox, so type 7 gets the SBox.sBox8 default.
     */
    public TypedDigest(int type) {
        this(type, null);
    }

    @Override
    public final void reset() {
        delegate.reset();
    }

    @Override
    public final void update(byte[] in, int offset, int len) {
        delegate.update(in, offset, len);
    }

    @Override
    public final byte[] digest() {
        return delegate.digest();
    }

    @Override
    public final void doFinal(byte[] out, int outOff) {
        delegate.doFinal(out, outOff);
    }

    @Override
    public final int getDigestSize() {
        return delegate.getDigestSize();
    }

    @Override
    public final int getByteLength() {
        return delegate.getByteLength();
    }
}
