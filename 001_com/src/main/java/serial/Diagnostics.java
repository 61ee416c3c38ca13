/*
 * Holds a private static enabled flag, false by default, and an empty private helper.
 */
package serial;

public final class Diagnostics {
    private static boolean enabled=false;

    private static void noop() {}
}
