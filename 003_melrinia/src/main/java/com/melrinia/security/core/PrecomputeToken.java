package com.melrinia.security.core;

/**
 * A key whose precomputed tables can be kept by the acceleration cache: the key bytes name the
 * entry, and the tables are built for an optimization level, exported and loaded again.
 */
public interface PrecomputeToken {

    byte[] getKeyBytes();

    void precompute(int optLevel);

    byte[] exportPrecomputations();

    void loadPrecomputations(byte[] precomputations);
}
