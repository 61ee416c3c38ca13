/*
 * Singleton wrapper around the native "jdial" library that lists dial-up entries and dials or
 * hangs up a connection. The library is loaded once, in the private constructor that getInstance
 * reaches on its first call. A load failure is only printed, so the native methods then fail when
 * they are called. Strings go to native code as zero-terminated bytes in the platform default
 * charset.
 */
package com.melrinia.harver.core;

import com.melrinia.util.ArrayEnumeration;

import java.util.Enumeration;
import java.util.Vector;

public final class DialUP
{
	private static DialUP instance;

	// enumEntries() returns fixed-size, zero-terminated records
	private static final int RECORD_LENGTH = 257;

	private DialUP()
	{
		try
		{
			System.loadLibrary("jdial");
		}
		catch(UnsatisfiedLinkError e)
			{ e.printStackTrace(); }
	}

	public static DialUP getInstance()
	{
		if(instance == null)
			instance = new DialUP();
		return instance;
	}

	public native byte[] enumEntries();

	public Enumeration getEntries()
	{
		byte[] array = enumEntries();
		Vector v = new Vector();
		// The array is split into whole 257-byte records, so for a 514-byte array record 1 starts
		// at 257 and its name runs up to the first zero byte before 514. Bytes past the last whole
		// record are ignored, and a record with no zero byte ends the listing.
		for(int i = 0, __size__ = (array.length / RECORD_LENGTH); i < __size__; i++)
		{
			int j = i * RECORD_LENGTH;
			int index = indexOfNull(array, j,j + RECORD_LENGTH);
			if(index == -1)
				break;

			byte[] b = new byte[index - j];
			System.arraycopy(array, j, b, 0, index - j);
			v.addElement(new String(b));
		}
		return new ArrayEnumeration(v);
	}

	private int indexOfNull(byte[] array, int begin, int end)
	{
		for(int i = begin; i < end; i++)
			if(array[i] == 0)
				return i;
		return -1;
	}

	public native int dial(byte[] phone, byte[] user, byte[] pass);

	public void dialConnection(String phone)
	{
		int code = dial((phone+'\0').getBytes(), null, null);
		if(code != 0)
			throw new RuntimeException("Dial-up error " + code);
	}

	public void dialConnection(String phone, String user, String pass)
	{
		// A null or empty user or password is passed as null rather than as a lone zero byte, and
		// any nonzero return code becomes a RuntimeException.
		int code = dial((phone+'\0').getBytes(), (user == null || "".equals(user)) ? null : (user + '\0').getBytes(), (pass == null || "".equals(pass)) ? null : (pass + '\0').getBytes());
		if(code != 0)
			throw new RuntimeException("Dial-up error " + code);
	}

	public native void hangup();

	public void hangUpConnection()
		{ hangup(); }

}
