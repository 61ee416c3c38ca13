package com.melrinia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Загрузчик properties-файлов, позволяющий указывать кодировку
 * 
 *
 */
public final class PropertiesLoader
{

	// Private Constant Fields //

	private static final String KEY_DELIMITERS = "=: \t\r\n\f";

	private static final String KEY_VALUE_SEPARATORS = "=:";

	private static final String WHITE_SPACE = " \t\r\n\f";

	// Constructors //

	/** Never instantiated. */
	private PropertiesLoader()
	{
	}

	// Public Static Methods //

	/**
	 * This method is equivalent to calling load(new FileInputStream(file), encoding)
	 * 
	 * @param file
	 *            An open file
	 * @param encoding
	 *            File content encoding
	 * @return A Properties instance created from file contents
	 */
	public static Properties load(File file, String encoding) throws IOException
	{
		InputStream in = new FileInputStream(file);

		return load(in, encoding);
	}

	/**
	 * This method reads from the specified InputStream to populate a Properties
	 * instance.
	 * 
	 * @param in
	 *            An open InputStream
	 * @param encoding
	 *            Stream content encoding
	 */
	public static Properties load(InputStream in, String encoding) throws IOException
	{
		BufferedReader breader = new BufferedReader(new InputStreamReader(in, encoding));
		try
		{
			Properties result = new Properties();

			for (;;)
			{
				// Get the next line
				String logicalLine = breader.readLine();

				// is end of file?
				if (logicalLine == null)
					break;

				// blank line?
				if (logicalLine.length() == 0)
					continue;

				// comment line
				char firstChar = logicalLine.charAt(0);
				if (firstChar == '#' || firstChar == '!')
					continue;

				// backslash escape sequences
				while (endsWithOddBackslash(logicalLine))
				{
					// A line ending in an odd number of backslashes continues on the next line; an
					// even count is escaped backslashes and ends the line.
					String nextLine = breader.readLine();
					if (nextLine == null) // EOF
						nextLine = new String(""); // "\<EOF>" -> ""

					String loppedLine = logicalLine.substring(0, logicalLine.length() - 1);

					// skip leading whitespace
					int idx = 0;
					int len = nextLine.length();
					// Leading whitespace of a continuation line is discarded before joining, so
					// "a=1\" followed by "   2" gives "a=12".
					while (idx < len && WHITE_SPACE.indexOf(nextLine.charAt(idx)) != -1)
						idx++;

					nextLine = nextLine.substring(idx, len);
					logicalLine = new String(loppedLine + nextLine);
				}

				int pos = 0;
				int end = logicalLine.length();

				// skip leading whitespace
				while (pos < end && WHITE_SPACE.indexOf(logicalLine.charAt(pos)) != -1)
					pos++;
				// A line holding only whitespace yields no entry.
				if (pos == end)
					continue;

				// parse key
				int keyStart = pos;
				while (pos < end)
				{
					char ch = logicalLine.charAt(pos);
					// A backslash makes the next character part of the key, so "a\=b=c" has key
					// "a\=b"; escapes are kept as written, not decoded.
					if (ch == '\\') // skip escaped char
						pos++;
					else if (KEY_DELIMITERS.indexOf(ch) != -1) // end of key
						break;
					pos++;
				}
				int keyEnd = pos;

				// parse separator
				while (pos < end && WHITE_SPACE.indexOf(logicalLine.charAt(pos)) != -1)
					pos++;
				// At most one '=' or ':' is consumed, with whitespace on both sides, so "k = = v"
				// yields value "= v".
				if (pos < end && KEY_VALUE_SEPARATORS.indexOf(logicalLine.charAt(pos)) != -1)
					pos++;
				while (pos < end && WHITE_SPACE.indexOf(logicalLine.charAt(pos)) != -1)
					pos++;

				String key = logicalLine.substring(keyStart, keyEnd);
				// A line made only of a key gets an empty value.
				String value = (keyEnd < end) ? logicalLine.substring(pos, end) : "";
				result.put(key, value);
			}

			return result;
		}
		finally
		{
			// Closing the reader also closes the caller's stream, on success and on failure.
			breader.close();
		}
	}

	// Private Static Methods //

	/** Determines if a string ends with an odd number of backslashes. */
	private static boolean endsWithOddBackslash(String line)
	{
		int end = line.length() - 1;
		int idx = end;
		for (; idx >= 0; idx--)
			if (line.charAt(idx) != '\\')
				break;
		// Counts trailing backslashes: "ab\\\" has three, giving true; an empty string gives 0 and
		// false.
		return 1 == (end - idx) % 2;
	}
}
