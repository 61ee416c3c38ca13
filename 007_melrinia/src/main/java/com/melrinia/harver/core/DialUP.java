/*
 * Wraps a native dial-up library, loaded by the lazily created single instance, to list phone
 * connection entries, dial one by name with optional credentials, and hang up. Strings go to
 * native code as null-terminated byte arrays, and a nonzero dial result becomes a
 * RuntimeException.
 */
package com.melrinia.harver.core;

import com.melrinia.ui.ArrayEnumerator;

import java.util.Enumeration;
import java.util.Vector;

public class DialUP {
    /**
     * Size in bytes of each fixed-width name slot in the buffer returned by enumEntries.
     */
    private static final int RAS_ENTRY_NAME_LENGTH = 257;
	private static DialUP manager = null;

    private DialUP() {
        // Runs only on the first getInstance call, so the native methods are bound before any is
        // used.
        System.loadLibrary("jdial");
    }

    public static DialUP getInstance() {
        if (manager == null) {
            manager = new DialUP();
        }
        return manager;
    }

    public native byte[] enumEntries();

    /**
     * Returns list of all phone connections
     * @return list of all phone connections
     */
    public Enumeration getEntries() {
        byte[] buffer = enumEntries();
        Vector v = new Vector();
        // Only whole slots are read: a 600-byte buffer gives n = 2, and the last 86 bytes are
        // ignored.
        int n = buffer.length / RAS_ENTRY_NAME_LENGTH;
        for (int i = 0; i < n; i++) {
            int prevPnt = i * RAS_ENTRY_NAME_LENGTH;
            int currPnt = findZeroByte(buffer, prevPnt, prevPnt + RAS_ENTRY_NAME_LENGTH);
            // A slot with no zero byte ends the scan, so any later slots are dropped.
            if (currPnt == -1) {
                break;
            }
            byte[] entryName = new byte[currPnt - prevPnt];
            System.arraycopy(buffer, prevPnt, entryName, 0, currPnt - prevPnt);
            // Decoded with the platform default charset.
            v.addElement(new String(entryName));
        }
        return new ArrayEnumerator(v);
     }

    /**
     * Returns the index of the first zero byte in buffer[b, f), or -1 if there is none.
     */
    private int findZeroByte(byte[] buffer, int b, int f) {
          for (int j = b; j < f; j++) {
                if (buffer[j] == 0) {
                    return j;
                }
         }
         return -1;
     }

    public native int dial(byte[] entryName, byte[] username, byte[] password);

    /**
     * Dials to specified conection if it possible
     * @param entryName name of connection
     */
    public void dialConnection(String entryName) {
        // The appended terminator makes the name a C-style string; no credentials are sent.
        int code = dial((entryName + "\0").getBytes(), 
                null,
                null);
        if (code != 0) {
            throw new RuntimeException("Dial-up error " + code);
        }
    }

    /**
     * Dials to specified conection if it possible
     * @param entryName name of connection
     */
    public void dialConnection(String entryName, String username, String password) {
    	// A null or empty username or password is sent as null rather than as a terminated empty
    	// string.
    	int code = dial((entryName + "\0").getBytes(), 
					    (username == null || "".equals(username)) ? null : (username + "\0").getBytes(),
					    (password == null || "".equals(password)) ? null : (password + "\0").getBytes());
        if (code != 0) {
            throw new RuntimeException("Dial-up error " + code);
        }
    }

    /**
     * Hangups current dial connection
     */
    public native void hangup();

    /**
     * Hangups current dial connection if it possible
     */
    public void hangUpConnection() {
    	hangup();
    }
}
