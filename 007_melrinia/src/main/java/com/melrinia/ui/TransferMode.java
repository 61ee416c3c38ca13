package com.melrinia.ui;

/**
 * A two-valued choice between WRITING and TRANSFER, with no data attached.
 */
public enum TransferMode {
    WRITING, TRANSFER
}
