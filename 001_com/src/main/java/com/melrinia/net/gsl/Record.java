package com.melrinia.net.gsl;

/**
 * A GSL record stream: InputRecord decrypts and checks incoming records, OutputRecord packs
 * outgoing ones.
 */
interface Record {
}
