/*
 * Declares two int-returning finish calls; one writes into a buffer at an offset.
 */
package com.melrinia.security.core;

interface DigestFinalizer {
    int finishInto(byte[] buf, int off);

    int finish(byte[] iv);
}
