package com.melrinia.util;

/**
 * The sink a log holds until one is set: it has no stream, so what is written to it is dropped.
 */
class DefaultLogSink extends ErrorHandler {
}
