/*
 * Declares the Author-token operations that TokenSession reaches through whichever implementation
 * it selects. These cover enumeration, context and session handling, PIN checks and changes,
 * public keys, hash signing with the current or future key, file access, CA certificate storage
 * and attempt counters. Most methods take the int context handle that createContext2 returns.
 */
package com.melrinia.security.token.author.securetoken318;

/**
 * Common interface of Author-token implementations.
 */
public interface TokenDevice {

	String enumDevices2(int no, boolean waitForEvent);

	int createContext2(int size);

	void destroyContext2(int context);

	void openSession2(int context, String deviceId);

	void closeSession2(int context);
	
	/**
	 * Returns UID of the Author-token
	 *  
	 * @param context context handler
	 */
	long getUid(int context);
	
	void checkPin2(int context, byte[] pin);

	void forgetPin2(int context);

	void changePin2(int context, byte[] oldPin, byte[] newPin, int func);

	byte[] getOwnerPublicKey2(int context, boolean shrinked);

	void createFutureKey2(int context);

	void activateFutureKey2(int context);

	byte[] getFutureKey2(int context, boolean shrinked);

	byte[] signHash2(int context, byte[] hash);

	byte[] signHashWithFutureKey2(int context, byte[] hash);

	void readFile2(int context, int fileId, byte[] buf, int off, int len);

	void writeFile2(int context, int fileId, byte[] buf, int off, int len);

	void setCaCert(int context, byte[] caCert);

	byte[] getCaCert(int context, int certType);

	int getPinRemAttempts(int context);

	int getPukRemAttempts(int context);
	
	int getDllVersion2();
	
}
