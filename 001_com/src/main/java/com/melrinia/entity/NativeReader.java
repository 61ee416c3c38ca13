/*
 * Parses properties-style text in a caller-chosen charset into a Properties object. Comment and
 * blank lines are skipped, continuation lines are joined, and each line is then split into key and
 * value. Backslashes are used only to spot escaped separators and continuations; they stay in keys
 * and values as written. The reader, and with it the given stream, is closed on return or failure.
 */
package com.melrinia.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class NativeReader {
	private static final String keyValueSeparators = "=: \t\r\n\f";
	private static final String strictKeyValueSeparators = "=:";
	private static final String whiteSpaceChars = " \t\r\n\f";

	public static Properties read(File f, String encoding) throws IOException {
		return read(new FileInputStream(f), encoding);
	}

	public static Properties read(InputStream is, String encoding)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				encoding));

		try {
			Properties result = new Properties();

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0)
					continue;
				char firstChar = line.charAt(0);
				if ((firstChar == '#') || (firstChar == '!'))
					continue;
				// Joins lines while the current one ends in an odd number of backslashes, dropping
				// that backslash and the next line's leading whitespace; at end of input an empty
				// line is joined.
				while (continueLine(line)) {
					String nextLine = reader.readLine();
					if (nextLine == null)
						nextLine = new String("");
					String loppedLine = line.substring(0, line.length() - 1);
					int startIndex = 0;
					for (; startIndex < nextLine.length(); startIndex++)
						if (whiteSpaceChars.indexOf(nextLine.charAt(startIndex)) == -1)
							break;
					nextLine = nextLine
							.substring(startIndex, nextLine.length());
					line = new String(loppedLine + nextLine);
				}

				int len = line.length();

				int keyStart = 0;
				for (; keyStart < len; keyStart++)
					if (whiteSpaceChars.indexOf(line.charAt(keyStart)) == -1)
						break;
				if (keyStart == len)
					continue;

				int separatorIndex = keyStart;
				for (; separatorIndex < len; separatorIndex++) {
					char currentChar = line.charAt(separatorIndex);
					// A backslash skips the char after it, so a\=b stays one key.
					if (currentChar == '\\')
						separatorIndex++;
					else if (keyValueSeparators.indexOf(currentChar) != -1)
						break;
				}

				int valueIndex = separatorIndex;
				for (; valueIndex < len; valueIndex++)
					if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1)
						break;

				// Allows one '=' or ':' after whitespace: "a b = c" ends the key at the space,
				// skips to '=', steps past it and the following space, giving key a and value c.
				if ((valueIndex < len)
						&& (strictKeyValueSeparators.indexOf(line
								.charAt(valueIndex)) != -1))
					valueIndex++;

				while (valueIndex < len) {
					if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1)
						break;
					valueIndex++;
				}
				String key = line.substring(keyStart, separatorIndex);
				String value = (separatorIndex < len) ? line.substring(
						valueIndex, len) : "";
				result.put(key, value);
			}
			return result;
		} finally {
			reader.close();
		}
	}

	/**
	 * Counts trailing backslashes: one marks a continuation, two are an escaped backslash and do
	 * not.
	 */
	private static boolean continueLine(String s) {
		int count = 0;
		int i = s.length() - 1;
		while ((i >= 0) && (s.charAt(i--) == '\\'))
			count++;
		return (count % 2 == 1);
	}
}
