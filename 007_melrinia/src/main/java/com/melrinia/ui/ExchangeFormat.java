package com.melrinia.ui;

/**
 * Exchange formats, named as they are.
 */
public enum ExchangeFormat {
    ED211,
    EPD,
    ESID
}
