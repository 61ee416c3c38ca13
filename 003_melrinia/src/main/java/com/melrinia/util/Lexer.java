package com.melrinia.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Splits HTML text into the tokens HtmlParser reads: nextToken() returns the token's type bit and
 * leaves the name or text in tokenValue. Types: 1 end of input, 2 tag start "&lt;name",
 * 4 end tag start "&lt;/name", 8 tag close "&gt;", 16 empty tag close "/&gt;", 32 "=",
 * 64 white space, 128 quoted value (without its quotes), 256 any other word.
 */
public class Lexer {

    public int tokenType;

    public String tokenValue;

    private final PushbackReader in;

    private final SignedData delimiters = new DelimiterMatcher(this);

    private final SignedData quotes = new QuoteMatcher(this);

    private int position;

    public Lexer(Reader reader) {
        in = new PushbackReader(reader, 2);
    }

    public int getPosition() {
        return position;
    }

    public int nextToken() throws IOException {
        tokenValue = "";
        int ch = read();
        if (ch < 0) {
            return tokenType = 1;
        }
        if (ch <= 32) {
            StringBuilder sb = new StringBuilder();
            while (ch >= 0 && ch <= 32) {
                sb.append((char) ch);
                ch = read();
            }
            unread(ch);
            tokenValue = sb.toString();
            return tokenType = 64;
        }
        if (ch == '<') {
            int next = read();
            int type = 2;
            if (next == '/') {
                type = 4;
            } else {
                unread(next);
            }
            tokenValue = readWord();
            return tokenType = type;
        }
        if (ch == '>') {
            tokenValue = ">";
            return tokenType = 8;
        }
        if (ch == '=') {
            tokenValue = "=";
            return tokenType = 32;
        }
        if (quotes.accepts(ch)) {
            StringBuilder sb = new StringBuilder();
            for (ch = read(); ch >= 0 && !quotes.accepts(ch); ch = read()) {
                sb.append((char) ch);
            }
            tokenValue = sb.toString();
            return tokenType = 128;
        }
        if (ch == '/') {
            int next = read();
            if (next == '>') {
                tokenValue = "/>";
                return tokenType = 16;
            }
            unread(next);
        }
        unread(ch);
        tokenValue = readWord();
        return tokenType = 256;
    }

    // Reads up to a delimiter or an empty tag close "/>".
    private String readWord() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int ch = read(); ch >= 0; ch = read()) {
            if (delimiters.accepts(ch)) {
                unread(ch);
                break;
            }
            if (ch == '/') {
                int next = read();
                unread(next);
                if (next == '>') {
                    unread(ch);
                    break;
                }
            }
            sb.append((char) ch);
        }
        return sb.toString();
    }

    private int read() throws IOException {
        int ch = in.read();
        if (ch >= 0) {
            position++;
        }
        return ch;
    }

    private void unread(int ch) throws IOException {
        if (ch >= 0) {
            in.unread(ch);
            position--;
        }
    }
}
