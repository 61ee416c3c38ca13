package com.melrinia.security.core;

/**
 * Represents public key that can hold a precomputed window table.
 */
public class PrecomputedPublicKey extends AbstractKey {
    private int[] values;
    /**
     * Optional window table for the public value; null when nothing is precomputed or after
     * loadTable(null).
     */
    private int[][] table;

    /**
     * Internal use only.
     */
    PrecomputedPublicKey(GfPrecomputedElement params, int[] value) {
        super(params);
        // Takes a copy so later changes to the caller's array do not alter the key.
        this.values = Utils.copy(value);
    }

    public PrecomputedPublicKey(GfPrecomputedElement params, byte[] encoding) {
        super(params);
        this.values = Utils.fromByteArray(encoding, params.getWordCount());
    }

    /**
     * Returns a byte array representation of the public value.
     *
     * @return the encoded public value.
     */
    public byte[] getEncoded() {
        // Output length is the modulus word count times four bytes, so it is fixed regardless of
        // leading zero words in the value.
        return Utils.toByteArray(this.values, Utils.wordLength(getKey().getBaseWords()) * 4);
    }

    /**
     * Allocates and computes windows for the public value.
     *
     * @param  width a bit width of the windows.
     */
    public synchronized void precompute(int width) {
        // A normalized width of 0 means no table, and any previous table is dropped.
        width = Utils.getWidthByOptLevel(width);
        if (width != 0) {
            MontgomeryField engine = new MontgomeryField(getKey().getBaseWords(), 2);
            int[] a = new int[getKey().getWordCount()];
            // The table is built from the Montgomery form of the value, not the plain value.
            engine.toMontgomery(this.values, a);
            this.table = engine.precomputeWindows(a, width);
        } else {
            this.table = null;
        }
    }

    /**
     * Loads a previously exported precomputed table.
     *
     * @param  table an exported table, or null to drop the current one.
     */
    public synchronized void loadTable(byte[] table) {
        // A non-null export replaces the current table; null clears it.
        if (table != null) {
            this.table = new MontgomeryField(getKey().getBaseWords(),
                2).unpackTable(table);
            return;
        }

        this.table = null;
    }

    /**
     * Exports internal precomputations to a byte array.
     *
     * @return the exported table, or null if nothing was precomputed.
     */
    public synchronized byte[] exportTable() {
        if (this.table != null) {
            int[] modulus = getKey().getBaseWords();

            return MontgomeryField.packTable(modulus, this.table);
        } else {
            return null;
        }
    }

    /**
     * Internal use only.
     */
    final int[] getValues() {
        return this.values;
    }

    /**
     * Internal use only.
     */
    final synchronized int[][] getTable() {
        return this.table;
    }
}
