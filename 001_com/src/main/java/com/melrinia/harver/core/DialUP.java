package com.melrinia.harver.core;

import java.util.ArrayList;
import java.util.List;

public class DialUP {
	/**
	 * Each name slot holds 256 chars plus the zero terminator.
	 */
	private final static int RAS_ENTRY_NAME_LENGTH= 257; // 256+1
	private static DialUP manager;

	private DialUP() {
		System.loadLibrary("jdial");
	}

	/**
	 * Lazy and not synchronized; two threads calling this first may each load the library and
	 * build an instance.
	 */
	public static DialUP getInstance() {
		if(manager == null)
			manager= new DialUP();

		return manager;
	}

	/**
	 * Returns a byte array, where each substring of 257 bytes in length is the
	 * zero-terminated name of an enumerated dial-up connection
	 * 
	 * @return byte array with packed connections names
	 */
	public native byte[] enumEntries();

	/**
	 * Retrieve the list of dial-up connections names
	 * 
	 * @return list of dial-up connections
	 */
	public List<String> getEntries() {
		byte[] buf= enumEntries();
		List<String> entries= new ArrayList<String>();

		// Trailing bytes short of a full slot are ignored.
		int numEntries= buf.length / RAS_ENTRY_NAME_LENGTH;
		int lastZeroIndex;
		for(int i= 0, from= 0, to= RAS_ENTRY_NAME_LENGTH; i < numEntries; i++, from= to, to+= RAS_ENTRY_NAME_LENGTH) {
			// Stops at the first slot without a terminator, so later names are dropped.
			if((lastZeroIndex= findZeroByte(buf, from, to)) == -1)
				break;
			byte[] entryName= new byte[lastZeroIndex-from];
			System.arraycopy(buf, from, entryName, 0, lastZeroIndex-from);
			// Decoded with the platform default charset, as in dialConnection.
			entries.add(new String(entryName));
		}

		return entries;
	}

	/**
	 * Dial the connection (native method)
	 * 
	 * @param name connection name, NULL-terminated byte array
	 * @param username user name, NULL-terminated byte array
	 * @param password user password, NULL-terminated byte array
	 * @return native result code
	 */
	public native int dial(byte[] name, byte[] username, byte[] password);

	/**
	 * Dial the connection with the given name via dial-up. An empty or null
	 * username or password is passed to the native method as null.
	 * 
	 * @param name connection name
	 * @param username (Optional) user name
	 * @param password (Optional) user password
	 */
	public void dialConnection(String name, String username, String password) {
		// adds 0 bytes at the end of the string
		byte[] connectionName= (name + "\0").getBytes();
		// An empty string counts as absent and is passed as null.
		byte[] userName= username != null && !"".equals(username) ? (username + "\0")
				.getBytes()
				: null;
		byte[] userPassword= password != null && !"".equals(password) ? (password + "\0")
				.getBytes()
				: null;

		// A nonzero native result code is the dial error.
		int code= dial(connectionName, userName, userPassword);
		if(code != 0)
			throw new RuntimeException("Dial-up error " + code);
	}

	/**
	 * Hang up the current connection (native method).
	 */
	public native void hangup();

	public void hangUpConnection() {
		hangup();
	}

	/**
	 * Returns the index of the first zero byte in the range [from, to) of the array or -1 if not found.
	 */
	private int findZeroByte(byte[] bytes, int from, int to) {
		int index= -1;
		for (int i= from; i < to; i++) {
			if(bytes[i] == 0) {
				index= i;
				break;
			}
		}
		return index;
	}
}
