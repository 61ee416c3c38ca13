/*
 * Reads text in properties format with a chosen charset and returns the entries as Properties.
 * Lines that are empty or start with # or ! are skipped. A line that ends in an odd number of
 * backslashes is joined with the lines after it, and the result is then split into key and value.
 * Keys and values keep their text as read, so escape sequences are not decoded, and a repeated key
 * keeps its last value. The reader, and with it the stream, is closed in a finally block.
 */
package com.melrinia.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertiesLoader {
    
    /**
     * Any of these ends a key, so "key value", "key=value" and "key:value" all give the key "key".
     */
    private static final String KEY_TERMINATORS = "=: \t\r\n\f";
    private static final String WHITE_SPACE = " \t\r\n\f";
    private static final String KEY_VALUE_SEPARATORS = "=:";
    
    public static Properties load(File file, String charset) throws IOException {
        InputStream stream = new FileInputStream(file);
        return load(stream, charset);
    }
    
    public static Properties load(InputStream stream, String charset) throws IOException {
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
        
        try {
            
            Properties targetProperties = new Properties();
            
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                
                if (line.length() == 0) {
                    continue;
                }
                
                char firstChar = line.charAt(0);
                
                // Only the very first character is checked, so a line with leading spaces before #
                // is parsed as an entry.
                if (firstChar == '#' || firstChar == '!') {
                    continue;
                }
                
                while (endsWithContinuation(line)) {
                    String excess = reader.readLine();
                    // At end of input the continuation joins with an empty line, so a trailing
                    // backslash is simply dropped.
                    if (excess == null) {
                        excess = new String("");
                    }
                    // The final backslash is removed and the next line's leading whitespace is
                    // stripped: "a=1\" followed by "   2" becomes "a=12".
                    String continuation = line.substring(0, line.length() - 1);
                    int startIndex;
                    for (startIndex = 0; startIndex < excess.length() && WHITE_SPACE.indexOf(excess.charAt(startIndex)) != -1; ++startIndex)
                        ;
                    excess = excess.substring(startIndex, excess.length());
                    line = new String(continuation + excess);
                }
                
                int length = line.length();
                
                int keyStart;
                for (keyStart = 0; keyStart < length && WHITE_SPACE.indexOf(line.charAt(keyStart)) != -1; ++keyStart)
                    ;
                
                // A line of only whitespace, including one produced by joining, adds no entry.
                if (keyStart == length) {
                    continue;
                }
                
                int separatorIndex;
                for (separatorIndex = keyStart; separatorIndex < length; ++separatorIndex) {
                    char currentChar = line.charAt(separatorIndex);
                    // A backslash skips the next character, so an escaped separator stays in the
                    // key: "a\=b=c" gives the key "a\=b" and the value "c".
                    if (currentChar == '\\') {
                        ++separatorIndex;
                    } else if (KEY_TERMINATORS.indexOf(currentChar) != -1) {
                        break;
                    }
                }
                
                int valueIndex;
                for (valueIndex = separatorIndex; valueIndex < length; ++valueIndex) {
                    if (WHITE_SPACE.indexOf(line.charAt(valueIndex)) == -1)
                        break;
                }
                
                // At most one = or : is consumed, with whitespace skipped on both sides: "key =
                // value" gives the value "value", while "key==x" gives "=x".
                if (valueIndex < length && KEY_VALUE_SEPARATORS.indexOf(line.charAt(valueIndex)) != -1) {
                    ++valueIndex;
                }
                
                for (; valueIndex < length; ++valueIndex) {
                    if (WHITE_SPACE.indexOf(line.charAt(valueIndex)) == -1)
                        break;
                }
                
                String key = line.substring(keyStart, separatorIndex);
                // A key that runs to the end of the line gets an empty value.
                String value = separatorIndex < length ? line.substring(valueIndex, length) : "";
                
                targetProperties.put(key, value);
            }
            
            return targetProperties;
        } finally {
            reader.close();
        }
    }
    
    private static boolean endsWithContinuation(String line) {
        int backslashCount = 0;
        // Counts backslashes from the end: "x\\" has two and is not a continuation, while "x\\\"
        // has three and is.
        for (int i = line.length() - 1; i >= 0 && line.charAt(i--) == '\\'; backslashCount++)
            ;
        return (backslashCount % 2 == 1);
    }
}
