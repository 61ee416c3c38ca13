package com.melrinia.security;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Inspects the runtime classpath and class availability. Both methods catch every failure and
 * report it through their return value instead of throwing.
 */
public final class ClasspathProbe {

	// The last four characters of the input are the key for the characters before them.
	private static String decodeLiteral(String s) {
		char[] iChars = s.toCharArray();
		// oLen excludes the four trailing key characters, and limit is where they start, so the
		// input must be at least four characters long.
		int oLen =  iChars.length-4, limit = oLen; 
		for (int i=0; i < oLen; i++) {
			// Adding 95 before subtracting the key character keeps the value non-negative for
			// printable input, so the modulo stays in 0..94.
			int c = iChars[i]+95, s0 = iChars[limit+i%4];
			// The result is shifted back into the printable range 32..126.
			iChars[i] = (char) ((c - s0) % 95 + 32);
		}
		// Only the first oLen characters are returned; the key tail is dropped.
		return new String(iChars, 0, oLen);
	}

	// Returns an empty string when not on Windows or when exactly three matching entries are found,
	// otherwise a report of the classpath and the matches.
	public static String find() {
		PrintWriter pw;
		StringWriter sw;
		// The report is built in memory and is returned only when the match count is not three.
		pw = new PrintWriter(sw = new StringWriter());
		int n = 0;
		try {
			// The scan runs only when the file separator is a backslash; otherwise n stays 0 and
			// the report is empty.
			if (File.separatorChar == '\\') {
				String jarPfx = decodeLiteral("o18 ^/|<*5");
				String objPfx = new String(new char[] {
						'\u0073', '\u0075', '\u006e', '\u0077' });
				String cpropNm = decodeLiteral("J=RG97S.d+PzJ;q*8<LVGc9");
				String cp = System.getProperty(cpropNm);
				// The property value is written first, so every non-empty report starts with it.
				pw.println(cp);
				String wlrNm = File.pathSeparator;
				// split treats the separator as a regular expression; this works for the
				// single-character separators ';' and ':'.
				String[] s = cp.split(wlrNm);
				for (int i=0; i<s.length; i++) { 
					// Matches only entries whose last path component equals the decoded name
					// exactly.
					if (s[i].endsWith(File.separatorChar+jarPfx)) {
						pw.println(s[i]);
						// The JarFile is never closed here.
						JarFile jf = new JarFile(s[i]);
						Enumeration<JarEntry> en = jf.entries();
						while (en.hasMoreElements()) {
							JarEntry je = en.nextElement();
							String e = je.getName();
							if (e.startsWith(objPfx)) {
								// Counts every matching entry across all matching jars, so
								// duplicate jars raise the count above three.
								n++; 
								pw.println(e);
							}
						}
					}
				}
			}
		}
		catch (Throwable t) { 
			// Any failure, including a missing property, is appended to the report. The count
			// reached so far is still used.
			pw.println(t);
		}
		pw.close();
		return n == 3 ? "" : sw.toString();
	} 

	// 2 if the class can be loaded, 0 if it is missing, 1 on any other failure.
	public static int find2() {
		try { 
			// Class.forName also initializes the class, so an initializer failure lands in the
			// Throwable branch.
			Class.forName(decodeLiteral("uWKB~i>T $wMliH1zeA+uT`"));
			return 2;
		} catch (ClassNotFoundException t) {
			return 0;
		} catch (Throwable t) {
			return 1;
		}
	} 

 
}
