package com.melrinia.security;

import java.io.UnsupportedEncodingException;

// Replaces frequent Cyrillic fragments of key aliases with single windows-1251 bytes and back
final class WordSubstitutionCodec
{
	private static final String[] encodedFirst = new String[] {"иректор", "ухгалтер", "енеральный", "лавный"};
	private static final String[] encodedSecond = new String[]{"лько", "врем", "тобы", "огда", "азал", "олып", "еред", "отор", "ключ"};
	private static final String[] encodedThird = new String[]{"ств", "был", "при", "про", "ере", "ого", "ост", "ись", "енн", "вет"};
	private static final String[] encodedFourth = new String[]{"то", "ст", "ов", "ен", "по", "аз", "ак", "ер", "ол", "ор", "он", "ел", "ет", "ам", "от", "ом", "ас", "ан", "ин", "ск", "на", "за", "ар", "ик", "пр", "ев", "ив", "ит", "ил", "ед", "ем", "ть", "ал", "ат", "ав", "ся", "ее", "об", "од", "ос", "ис", "ог", "им", "ег", "ич", "сь", "оо", " \"", "\" "};

	private static final byte[] rawFirst = new byte[] {
		(byte)0xB6, (byte)0xB7, (byte)0xBC, (byte)0x7F };

	private static final byte[] rawSecond = new byte[] {
		(byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, (byte)0xB5 };

	private static final byte[] rawThird = new byte[] {
		(byte)0x09, (byte)0x0B, (byte)0x0C, (byte)0x0E, (byte)0x0F, (byte)0x10, (byte)0x11, (byte)0x12, (byte)0x13, (byte)0x14 };

	private static final byte[] rawFourth = new byte[] {
		(byte)0x15, (byte)0x16, (byte)0x17, (byte)0x18, (byte)0x19, (byte)0x1A, (byte)0x1B, (byte)0x1C, (byte)0x1D, (byte)0x1E,
		(byte)0x1F, (byte)0x80, (byte)0x85, (byte)0x86, (byte)0x87, (byte)0x89, (byte)0x8A, (byte)0x8C, (byte)0x8D, (byte)0x8E, 
		(byte)0x8F, (byte)0x90, (byte)0x99, (byte)0x9A, (byte)0x9C, (byte)0x9D, (byte)0x9E, (byte)0x9F, (byte)0xA0, (byte)0xA1,
		(byte)0xA2, (byte)0xA3, (byte)0xA4, (byte)0xA5, (byte)0xA6, (byte)0xA7, (byte)0xA9, (byte)0xAC, (byte)0xAD, (byte)0xAE,
		(byte)0xAF, (byte)0xB0, (byte)0xB1, (byte)0xB2, (byte)0xB3, (byte)0xB4, (byte)0xBD, (byte)0xBE, (byte)0xBF };

	private static String[] decodedFirst;
	private static String[] decodedSecond;
	private static String[] decodedThird;
	private static String[] decodedFourth;

	static
	{
		try
		{
			decodedFirst = new String[4];
			for(int i = 0; i < 4; i++)
				decodedFirst[i] = new String(new byte[] {rawFirst[i]}, "windows-1251");
			decodedSecond = new String[9];
			for(int i = 0; i < 9; i++)
				decodedSecond[i] = new String(new byte[] {rawSecond[i]}, "windows-1251");
			decodedThird = new String[10];
			for(int i = 0; i < 10; i++)
				decodedThird[i] = new String(new byte[] {rawThird[i]}, "windows-1251");
			decodedFourth = new String[49];
			for(int i = 0; i < 49; i++)
				decodedFourth[i] = new String(new byte[] {rawFourth[i]}, "windows-1251");
		}
		catch(java.io.UnsupportedEncodingException ex)
		{
		}
	}

	/**
	 * Groups go from longest fragment to shortest, so a short fragment cannot split a longer
	 * one before it is matched. The arrays are applied as regular expressions through
	 * replaceAll.
	 */
	static final byte[] encodeToBytes(String alias) throws UnsupportedEncodingException
	{
		for(int i = 0; i < decodedFirst.length; i++)
			alias = alias.replaceAll(encodedFirst[i], decodedFirst[i]);
		for(int i = 0; i < decodedSecond.length; i++)
			alias = alias.replaceAll(encodedSecond[i], decodedSecond[i]);
		for(int i = 0; i < decodedThird.length; i++)
			alias = alias.replaceAll(encodedThird[i], decodedThird[i]);
		for(int i = 0; i < decodedFourth.length; i++)
			alias = alias.replaceAll(encodedFourth[i], decodedFourth[i]);
		return alias.getBytes("windows-1251");
	}

	static final String decodeToString(byte[] raw) throws UnsupportedEncodingException
	{
		// Each byte maps to exactly one fragment, so the order of the groups matters less here
		// than in encode.
		String alias = new String(raw, "windows-1251");
		for(int i = 0; i < decodedFirst.length; i++)
			alias = alias.replaceAll(decodedFirst[i], encodedFirst[i]);
		for(int i = 0; i < decodedSecond.length; i++)
			alias = alias.replaceAll(decodedSecond[i], encodedSecond[i]);
		for(int i = 0; i < decodedThird.length; i++)
			alias = alias.replaceAll(decodedThird[i], encodedThird[i]);
		for(int i = 0; i < decodedFourth.length; i++)
			alias = alias.replaceAll(decodedFourth[i], encodedFourth[i]);
		return alias;
	}
}
