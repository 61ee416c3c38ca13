/*
 * Copies the key container from one Aktiv Rutoken to another through a console dialogue. It reads
 * the source token's serial and PIN, loads that token's key container, asks the user to swap
 * tokens, and waits for a token to appear. It then checks that the serial differs, verifies the
 * new PIN, writes the container and reads it back to print its id. Errors after the first PIN is
 * read are printed rather than thrown, and the session is reset and the PIN cleared once that PIN
 * has been read.
 */
package com.melrinia.ui;

import com.melrinia.util.CodecUtils;

import java.io.Console;

public class TokenCloner {
    public static void cloneToken(String[] args) throws Exception {
        String tokenId = RutokenCommands.readSerialNumber();
        // With no token present, the process exits with status -1.
        if (tokenId == null) {
            System.err.println("<no Aktiv Rutoken ECP 2.0 Tokens>");
            System.exit(-1);
        }
        char[] pin;
        Console console;
        // Nothing happens when there is no console or when PIN entry returns null.
        if ((console = System.console()) != null && ((pin = console.readPassword("Aktiv Rutoken ECP %s %s", tokenId, "PIN:")) != null)) {
            try {
                RutokenCommands.verifyPin(pin);
                KeyBytesHolder mainKeyContainer = null;
                try {
                    mainKeyContainer = RutokenCommands.readKeyContainer();
                    System.out.println("master cryptocontainer id: " + CodecUtils.bytesToHex(mainKeyContainer.getKey()));
                } catch (Exception e) {
                    throw new RuntimeException("The master cryptocontainer not found!");
                }
                console.format("Remove Aktiv Rutoken ECP %s", tokenId);
                console.format("\nPress ENTER to proceed.\n");
                console.readLine();
                console.format("Insert new Aktiv Rutoken ECP");
                console.format("\nPress ENTER to proceed.\n");
                console.readLine();
                String newTokenId = RutokenCommands.readSerialNumber();
                // wait until the replacement token is inserted
                while (newTokenId == null) {
                    newTokenId = RutokenCommands.readSerialNumber();
                    Thread.sleep(100);
                }
                if (newTokenId == null) {
                    throw new RuntimeException("<no Aktiv Rutoken ECP 2.0 Tokens>");
                } else if (tokenId.equals(newTokenId)) {
                    throw new RuntimeException("Source Aktiv Rutoken ECP " + tokenId + " and Destination Aktiv Rutoken ECP " + newTokenId + " are the same token.");
                } else {
                    if (((console = System.console()) != null && ((pin = console.readPassword("Aktiv Rutoken ECP %s %s", newTokenId, "PIN:")) != null))) {
                        RutokenCommands.verifyPin(pin);
                        RutokenCommands.writeKeyContainer(mainKeyContainer);
                        KeyBytesHolder mainKeyContainer2 = RutokenCommands.readKeyContainer();
                        System.out.println("master cryptocontainer copy id: " + CodecUtils.bytesToHex(mainKeyContainer2.getKey()));
                    }
                }
            } catch (Exception e) {
                System.err.println("ERR: " + e.getMessage());
            } finally {
                RutokenCommands.resetSession();
                // Wipes the most recently read PIN array.
                CharArrayUtil.clearChars(pin);
            }
        }
    }
}
