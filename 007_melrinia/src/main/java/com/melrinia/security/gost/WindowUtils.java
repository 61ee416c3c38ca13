/*
 * Static, non-instantiable pass-through to native window routines that find a window by title,
 * center it using the given left, top, width and height, set its title, or close it. Windows are
 * identified by an int handle.
 */
package com.melrinia.security.gost;

public class WindowUtils {
    private WindowUtils() {
    }

    public static int findWindowByTitle(String title) {
        return CryptoC2.utils_FindWindowByTitle(title);
    }

    public static void centerWindow(int window, int left, int top, int width, int height) {
        CryptoC2.utils_CenterWindow(window, left, top, width, height);
    }

    public static void setWindowTitle(int window, String title) {
        CryptoC2.utils_SetWindowTitle(window, title);
    }

    public static void closeWindow(int window) {
        CryptoC2.utils_CloseWindow(window);
    }
}
