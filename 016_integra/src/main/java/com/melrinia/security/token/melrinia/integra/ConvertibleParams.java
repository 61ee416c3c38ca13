package com.melrinia.security.token.melrinia.integra;

/**
 * The result of convert() is cast by callers to a concrete type, SboxTable or CurveData, that
 * depends on the subclass.
 */
abstract class ConvertibleParams {

    /**
     * Convert to a representation, that's easier to work with
     * @return the converted parameters
     */
    protected abstract Object convert();
}
