/*
 * Finds a connected token's serial number, exiting with status -1 if there is none. It then reads
 * the PIN from the console without echo and verifies it. Verification errors are printed, not
 * thrown, and the PIN array is cleared even on failure. Without a console no PIN is asked for.
 */
package com.melrinia.ui;

import java.io.Console;

public class TokenPinPrompt {

    public static void runWithPin(String[] args) throws Exception {
        String serial = RutokenCommands.readSerialNumber();
        if (serial == null) {
            System.err.println("<no Aktiv Rutoken ECP 2.0 Tokens>");
            System.exit(-1);
        }
        Console c = System.console();
        if (c != null) {
            char[] pin = c.readPassword("Aktiv Rutoken ECP %s %s", serial, "PIN:");
            if (pin != null) {
                try {
                    RutokenCommands.verifyPin(pin);
                } catch (Exception e) {
                    System.err.println("ERR: " + e.getMessage());
                } finally {
                    CharArrayUtil.clearChars(pin);
                }
            }
        }
    }
}
