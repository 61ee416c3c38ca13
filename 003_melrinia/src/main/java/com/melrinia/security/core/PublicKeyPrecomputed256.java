/*
 * Holds an elliptic-curve public key point and manages an optional precomputed window table
 * attached to that point. The table can be built for a window size, loaded from an encoded form
 * after checking it belongs to this key, exported, or cleared. Each of these goes through a fresh
 * EcPointMultiplier for the key's domain parameters. Those methods are synchronized, so changes to
 * the point's table are serialized per key.
 */
package com.melrinia.security.core;

public class PublicKeyPrecomputed256 extends PublicKeyBase {
    private CurvePoint precomputed;

    PublicKeyPrecomputed256(EcDomainParams currentParams, CurvePoint curvePoint) {
        super(currentParams);
        precomputed = curvePoint;
    }

    public PublicKeyPrecomputed256(EcDomainParams currentParams, byte[] encodedX, byte[] encodedY) {
        super(currentParams);
        // Both coordinates are decoded to the word length that the domain parameters report.
        int[] px = Utils.fromByteArray(encodedX, currentParams.getLength());
        int[] py = Utils.fromByteArray(encodedY, currentParams.getLength());
        precomputed = new CurvePoint(px, py);
    }

    final CurvePoint getPoint() {
        return precomputed;
    }

    public byte[] getEncodedX() {
        // Each coordinate is emitted at four bytes per word of its array.
        return Utils.toByteArray(precomputed.getX(), Utils.wordLength(precomputed.getX()) << 2);
    }

    public byte[] getEncodedY() {
        return Utils.toByteArray(precomputed.getY(), Utils.wordLength(precomputed.getY()) << 2);
    }

    public synchronized void precompute(int windowSize) {
        // A window size that getWidthByOptLevel maps to width 0 drops any table instead of
        // building one.
        if (Utils.getWidthByOptLevel(windowSize) != 0) {
            EcPointMultiplier mult = new EcPointMultiplier(getDomainParams());
            CurvePoint[] precomputedTable = mult.precomputeWindows(precomputed, Utils.getWidthByOptLevel(windowSize));
            precomputed.setPrecomputed(precomputedTable);
        } else
            precomputed.setPrecomputed(null);
    }

    public synchronized void loadPrecomputed(byte[] encodedPrecomp) {
        // Passing null clears the table rather than failing.
        if (encodedPrecomp != null) {
            EcPointMultiplier mult = new EcPointMultiplier(getDomainParams());
            CurvePoint[] pre = mult.decodePrecomp(encodedPrecomp);
            // the second table entry is the key point itself, stored in Montgomery form
            CurvePoint comp = new CurvePoint(pre[1].getX(), pre[1].getY());
            mult.getField().fromMontgomery(comp.getX(), comp.getX());
            mult.getField().fromMontgomery(comp.getY(), comp.getY());
            // The table is attached only if its converted entry equals this key's point; otherwise
            // an exception refuses it.
            if (precomputed.equals(comp))
                precomputed.setPrecomputed(pre);
            else
                throw new IllegalArgumentException("precomputations are not for current public key");
        } else
            precomputed.setPrecomputed(null);
    }

    public synchronized byte[] exportPrecomputed() {
        CurvePoint[] pre = precomputed.getPrecomputed();
        if (pre != null) {
            EcPointMultiplier mult = new EcPointMultiplier(getDomainParams());
            return mult.encodePrecomp(pre);
        }
        // With no table attached there is nothing to encode, so null is returned.
        return null;
    }

}
