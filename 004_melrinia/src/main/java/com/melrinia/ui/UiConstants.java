package com.melrinia.ui;

/**
 * Constants shared by the ticker's look and feel.
 */
final class UiConstants {

    /**
     * Mixed into the alignment marks that ComponentAlignment stores on components. No value for it
     * stands anywhere and nothing reads the marks back, so it is the neutral 0.
     */
    static final int HASH_SEED = 0;

    private UiConstants() {
    }
}
