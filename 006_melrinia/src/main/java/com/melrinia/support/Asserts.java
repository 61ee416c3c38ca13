package com.melrinia.support;

/**
 * Static methods to be used for program invariants verification.
 * The checks implemented here stops program execution when condition is not met.
 * (They are intended to validate internal program logic, rather than validation
 * outside input. The latter should be done in a "safe" way, by notifying the user
 * of detected error and continuing execution.
 */

public final class Asserts {

    private Asserts() {
    }

    /**
     * Constant true, so every check is always performed.
     */
    private static final boolean ENABLED = true;

    /**
     * Вызывает исключение <code>AssertionFailureException</code>, в случае, если значение <code>condition</code> равно <code>false</code>.
     *
     * @param condition проверяемое условие
     * @throws AssertionFailureException в случае, если условие не выполняется
     */
    public static void check(boolean condition) {
        // Throws an unchecked AssertionFailureException, so callers need no throws clause.
        if (ENABLED && !condition) {
            throw new com.melrinia.util.AssertionFailureException("assertion failure!"); //$NON-NLS-1$
        }
    }

    /**
     * Вызывает исключение <code>AssertionFailureException</code>, в случае, если значение <code>condition</code> равно <code>false</code>.
     *
     * @param condition
     *          проверяемое условие
     * @param message
     *          сообщение, которое будет выведено, в случае,
     *          если условие не выполняется
     */
    public static void check(boolean condition, String message) {
        if (ENABLED && !condition) {
            throw new com.melrinia.util.AssertionFailureException(message);
        }
    }

    /**
     * Вызывает исключение <code>AssertionFailureException</code>.
     *
     * @param message
     *          сообщение об ошибке
     */
    public static void unreachable(String message) {
        // Always throws; the void return lets it stand in places the compiler thinks are
        // reachable.
        throw new com.melrinia.util.AssertionFailureException("should not be reached: " + message); //$NON-NLS-1$
    }

    /**
     * Вызывает исключение <code>AssertionFailureException</code>
     */
    public static void unreachable() {
        throw new com.melrinia.util.AssertionFailureException();
    }

    /**
     * Вызывает исключение <code>AssertionFailureException</code>
     * @param message
     *          сообщение об ошибке
     */
    public static void notImplemented(String message) {
        // Always throws, marking a path not yet written.
        throw new com.melrinia.util.AssertionFailureException("not yet implemented: " + message); //$NON-NLS-1$
    }
}
