/*
 * Finds a connected hardware token, asks for its PIN on the console and verifies it, then prints
 * the master key container id in hex. It exits with -1 when no token is found and does nothing
 * without an interactive console.
 */
package com.melrinia.ui;

import com.melrinia.util.CodecUtils;

import java.io.Console;

public class RutokenContainerInfo {

    public static void main( String[] args ) throws Exception {
        String readerName = RutokenCommands.readSerialNumber();
        if ( readerName == null ) {
            System.err.println( "<no Aktiv Rutoken ECP 2.0 Tokens>" );
            System.exit( -1 );
        }
        Console console = System.console();

        if ( console != null ) {
            char[] pin = console.readPassword( "Aktiv Rutoken ECP %s %s", readerName, "PIN:" );

            if ( pin != null ) {
                try {
                    RutokenCommands.verifyPin( pin );

                    try {
                        KeyBytesHolder c = RutokenCommands.readKeyContainer();
                        System.out.println( "master cryptocontainer id: " + CodecUtils.bytesToHex( c.getKey() ) );
                    } catch ( Exception e ) {
                        throw new RuntimeException( "The master cryptocontainer not found!" );
                    }
                } catch ( Exception e ) {
                    System.err.println( "ERR :" + e.getMessage() );
                } finally {
                    // Runs on success and on every failure once the PIN is read: it resets the
                    // token session and wipes the PIN characters from memory.
                    RutokenCommands.resetSession();
                    CharArrayUtil.clearChars( pin );
                }
            }
        }
    }

}
