package com.melrinia.util;

/**
 * Common state of range coders: a probability table and its model.
 */
abstract class RangeCoderBase {

    final short[] table;

    final LenDecoderBase model;

    /**
     * Creates a new instance.
     *
     * @param model the associated model.
     */
    RangeCoderBase(LenDecoderBase model) {
        this.model = model;
        // Fixed size of 768; entries stay zero until reset fills them through RangeCoderConstants.
        this.table = new short[768];
    }

    /**
     * Resets this coder with a new set of probabilities;
     */
    void reset() {
        RangeCoderConstants.initProbs(table);
    }
}
