package com.melrinia.ui;

/**
 * Constants shared by the ticker's look and feel.
 */
final class UiConstants {

    /** Mixed into the alignment marks that ComponentAlignment stores on components. */
    static final int HASH_SEED = 0x5A17;

    private UiConstants() {
    }
}
