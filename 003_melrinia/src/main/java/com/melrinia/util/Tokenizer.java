/*
 * Splits a character stream into tokens: words, numbers, quoted strings, single ordinary
 * characters, line ends and end of input. It classifies each character through a table covering
 * codes 0 to 255, and characters from 256 upward are treated as word characters. Callers set up
 * the table and flags, then call nextToken repeatedly and read ttype, with sval holding words and
 * quoted text and nval holding numbers. One character of lookahead is carried between calls in
 * peekChar, and pushBack makes the next call return the current token again.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;

public class Tokenizer  {
  /**
   * Sentinel meaning no character is waiting; a real char or -1 never takes this value, because
   * char codes stop at 65535.
   */
  private final static int	MAX_INT		= 2147483647;
  /**
   * Set after a CR was returned as TT_EOL, so that the next call swallows an LF that follows
   * directly.
   */
  private final static int 	EOL_PENDING = 2147483646;

  /**
   * Bit flags held in ctype. Whitespace, comment and quote settings replace a character's class,
   * while word and numeric settings are OR-ed in, so a character can be both a word char and a
   * numeric char.
   */
  private final static byte WHITESPACE_FLAG = 1;
  private final static byte NUMERIC_FLAG = 2;
  private final static byte WORD_FLAG = 4;
  private final static byte QUOTE_FLAG = 8;
  private final static byte COMMENT_FLAG = 16;

  public final static int TT_EOF = -1;
  public final static int TT_EOL = '\n';
  public final static int TT_NUMBER = -2;
  public final static int TT_WORD = -3;

  private final static int TT_NOTHING = -4;

  private Reader reader = null;
  private InputStream inputStream = null;

  private char buf[] = new char[20];
  private int peekChar = MAX_INT;
  private boolean pushedBack;
  private boolean lowerCase;
  private int lineNumber = 1;
  /**
   * By default line ends count as whitespace and both C-style comment forms are off.
   */
  private boolean eolSignificantFlag = false;
  private boolean slashSlashFlag = false;
  private boolean slashStarFlag = false;
  private byte ctype[] = new byte[256];

  /**
   * Stays TT_NOTHING until the first token is read, which also makes pushBack do nothing before
   * any read.
   */
  public int ttype = TT_NOTHING;
  public String sval;
  public BigDecimal nval;

  /**
   * Default syntax: ASCII letters and 160 to 255 are word chars, codes 0 to space are whitespace,
   * '/' starts a line comment, both quote kinds delimit strings, and digits, '.' and '-' are
   * numeric.
   */
  private Tokenizer() {
    wordChars('a', 'z');
    wordChars('A', 'Z');
    wordChars(160, 255);
    whitespaceChars(0, ' ');
    commentChar('/');
    quoteChar('"');
    quoteChar('\'');
    parseNumbers();
  }

  public Tokenizer(InputStream is) {
    this();
    if (is == null)
      throw new NullPointerException();
    inputStream = is;
  }

  public Tokenizer(Reader r) {
    this();
    if (r == null)
      throw new NullPointerException();
    reader = r;
  }

  public void resetSyntax() {
    for (int i = ctype.length; --i >= 0;)
      ctype[i] = 0;
  }

  /**
   * Ranges are clamped to 0..255; a range that is empty after clamping changes nothing.
   */
  public void wordChars(int low, int hi) {
    if (low < 0)
      low = 0;
    if (hi >= ctype.length)
      hi = ctype.length - 1;
    while (low <= hi)
      ctype[low++] |= WORD_FLAG;
  }

  public void whitespaceChars(int low, int hi) {
    if (low < 0)
      low = 0;
    if (hi >= ctype.length)
      hi = ctype.length - 1;
    while (low <= hi)
      ctype[low++] = WHITESPACE_FLAG;
  }

  public void ordinaryChars(int low, int hi) {
    if (low < 0)
      low = 0;
    if (hi >= ctype.length)
      hi = ctype.length - 1;
    while (low <= hi)
      ctype[low++] = 0;
  }

  public void ordinaryChar(int ch) {
    if (ch >= 0 && ch < ctype.length)
      ctype[ch] = 0;
  }

  public void commentChar(int ch) {
    if (ch >= 0 && ch < ctype.length)
      ctype[ch] = COMMENT_FLAG;
  }

  public void quoteChar(int ch) {
    if (ch >= 0 && ch < ctype.length)
      ctype[ch] = QUOTE_FLAG;
  }

  public void parseNumbers() {
    for (int i = 48; i <= 57; i++)
      ctype[i] |= NUMERIC_FLAG;

    // 46 is '.' and 45 is '-', so each of them may start a number.
    ctype[46] |= 2;
    ctype[45] |= 2;
  }

  public void eolIsSignificant(boolean flag) {
    eolSignificantFlag = flag;
  }

  public void slashStarComments(boolean flag) {
    slashStarFlag = flag;
  }

  public void slashSlashComments(boolean flag) {
    slashSlashFlag = flag;
  }

  public void lowerCaseMode(boolean flag) {
    lowerCase = flag;
  }

  /**
   * The Reader takes precedence. The stream is read one byte at a time, so its bytes arrive as
   * codes 0 to 255 with no charset decoding.
   */
  private int readChar() throws IOException {
    if (reader != null)
      return reader.read();
    else if (inputStream != null)
      return inputStream.read();
    else
      throw new IllegalStateException();
  }

  public int nextToken() throws IOException {
    // A pushed-back token is returned unchanged, with sval and nval kept from the earlier call.
    if (pushedBack) {
      pushedBack = false;
      return ttype;
    }
    byte ct[] = ctype;
    sval = null;
    int c = peekChar;
    // A stored -1, meaning end of input was met during lookahead, becomes a request to read again,
    // so the source is asked once more before EOF is reported.
    if (c < 0)
      c = MAX_INT;

    if (c == EOL_PENDING) {
      c = readChar();
      if (c < 0)
      {
        ttype = TT_EOF;
        return TT_EOF;
      }
      if (c == '\n')
        c = MAX_INT;
    }

    if (c == MAX_INT) {
      c = readChar();
      if (c < 0)
      {
        ttype = TT_EOF;
        return TT_EOF;
      }
    }

    // For now ttype holds the raw character; peekChar is cleared because that character has been
    // consumed.
    ttype = c;
    peekChar = MAX_INT;

    byte ctype;
	// Skips whitespace. CR, CR LF and LF each count as one line end.
	for (ctype = c >= 256 ? 4 : ct[c]; (ctype & 1) != 0; ctype = c >= 256 ? 4 : ct[c]) {
      if (c == '\r') {
        lineNumber++;
        // Returning here leaves peekChar at EOL_PENDING, so an LF right after this CR is skipped
        // on the next call.
        if (eolSignificantFlag) {
          peekChar = EOL_PENDING;
          ttype = TT_EOL;
          return TT_EOL;
        }
        c = readChar();
        if (c == '\n')
          c = readChar();
      } else {
        if (c == '\n') {
          lineNumber++;
          if (eolSignificantFlag) {
            ttype = TT_EOL;
            return TT_EOL;
          }
        }
        c = readChar();
      }
      if (c < 0)
      {
        ttype = TT_EOF;
        return TT_EOF;
      }
    }

    if ((ctype & 2) != 0) {
      boolean isNegative = false;
      // A '-' not followed by a digit or '.' is returned as the ordinary token '-', and the
      // character after it is kept as lookahead.
      if (c == '-') {
        c = readChar();
        if (c != '.' && (c < 48 || c > 57)) {
          peekChar = c;
          ttype = 45;
          return 45;
        }
        isNegative = true;
      }
      boolean decPointFound = false;
      StringBuffer bufNum = new StringBuffer();
      do {
        // Digits and the first '.' are collected as text, and any other character ends the number
        // and becomes lookahead; "-3.5." gives nval -3.5 and leaves the second '.' for the next
        // token.
        if (c == '.' && decPointFound==false) {
          decPointFound = true;
          bufNum.append((char) c);
        }
        else if (48 <= c && c <= 57)
          bufNum.append(c - 48);
        else {
          peekChar = c;
          // A bare "." becomes "0." so BigDecimal can parse it as zero; "-." likewise yields zero.
          if (decPointFound && bufNum.length() == 1)
            bufNum.insert(0, '0');
          nval = new BigDecimal(bufNum.toString());
          if (isNegative)
            nval = nval.negate();
          ttype = TT_NUMBER;
          return TT_NUMBER;
        }
        c = readChar();
      } while (true);
    }

    // The loop accepts either the word or the numeric flag, so "abc12" and "a-b" are each a single
    // word; end of input is treated as whitespace and ends the word.
    if ((ctype & 4) != 0) {
      int i = 0;
      do {
        // The buffer doubles when it is full; it is kept between calls and reused for quoted
        // strings.
        if (i >= buf.length) {
          char nb[] = new char[buf.length * 2];
          System.arraycopy(buf, 0, nb, 0, buf.length);
          buf = nb;
        }
        buf[i++] = (char) c;
        c = readChar();
		ctype = c >= 0 ? (c >= 256 ? 4 : ct[c]) : WHITESPACE_FLAG;
      } while ((ctype & 6) != 0);
      peekChar = c;
      sval = String.copyValueOf(buf, 0, i);
      // lowerCaseMode applies to words only, not to quoted strings.
      if (lowerCase)
        sval = sval.toLowerCase();
      ttype = TT_WORD;
      return TT_WORD;
    }

    if ((ctype & 8) != 0) {
      // ttype becomes the opening quote, which is also the closing delimiter. A string also ends,
      // without error, at CR, LF or end of input.
      ttype = c;
      int i = 0;
      int d = readChar();
      while (d >= 0 && d != ttype && d != 10 && d != 13) {
        // Backslash escapes take up to three octal digits, the third only when the first is 0 to 3
        // so the value stays within 0..255, as "\101" gives 65. The letters a, b, f, n, v, r and t
        // map to control codes, and any other character stands for itself.
        if (d == 92) {
          c = readChar();
          int first = c;
          if (c >= 48 && c <= 55) {
            c -= 48;
            int c2 = readChar();
            d = c2;
            if (48 <= c2 && c2 <= 55) {
              c = (c << 3) + (c2 - 48);
              c2 = readChar();
              d = c2;
              if (48 <= c2 && c2 <= 55 && first <= 51) {
                c = (c << 3) + (c2 - 48);
                d = readChar();
              }
            }
          } else {
            switch (c) {
            case 97: // '\007'
              c = 7;
              break;

            case 98: // '\b'
              c = 8;
              break;

            default:
              break;

            case 102: // '\f'
              c = 12;
              break;

            case 110: // '\n'
              c = 10;
              break;

            case 118: // '\013'
              c = 11;
              break;

            case 114: // '\r'
              c = 13;
              break;

            case 116: // '\t'
              c = 9;
              break;
            }
            d = readChar();
          }
        } else {
          c = d;
          d = readChar();
        }
        if (i >= buf.length) {
          char nb[] = new char[buf.length * 2];
          System.arraycopy(buf, 0, nb, 0, buf.length);
          buf = nb;
        }
        buf[i++] = (char) c;
      }

      // A closing quote is consumed; any other terminator (CR, LF or -1) is kept as lookahead, so
      // line counting and EOF still see it.
      peekChar = d != ttype ? d : MAX_INT;
      sval = String.copyValueOf(buf, 0, i);
      return ttype;
    }

    // With either slash comment option on, this branch chooses between a block comment, a
    // double-slash comment, '/' acting as a comment char and '/' as an ordinary token.
    if (c == 47 && (slashSlashFlag || slashStarFlag)) {
      c = readChar();
      if (c == 42 && slashStarFlag) {
        int prevc = 0;
        // A block comment ends at '*' followed by '/', and line breaks inside it are counted;
        // reaching end of input inside it returns TT_EOF.
        while ((c = readChar()) != 47 || prevc != 42) {
          if (c == 13) {
            lineNumber++;
            c = readChar();
            if (c == 10)
              c = readChar();
          } else
          if (c == 10) {
            lineNumber++;
            c = readChar();
          }
          if (c < 0)
          {
            ttype = TT_EOF;
            return TT_EOF;
          }
          prevc = c;
        }
        return nextToken();
      }
      // The line break that ends the comment is kept as lookahead, so it is still counted and can
      // become TT_EOL.
      if (c == 47 && slashSlashFlag) {
        while ((c = readChar()) != 10 && c != 13 && c >= 0)
          ;
        peekChar = c;
        return nextToken();
      }
      // Otherwise '/' falls back to its table class: as a comment char it skips the rest of the
      // line; if not, it is returned as an ordinary token and the character after it is kept as
      // lookahead.
      if ((ct[47] & 16) != 0) {
        while ((c = readChar()) != 10 && c != 13 && c >= 0)
          ;
        peekChar = c;
        return nextToken();
      } else {
        peekChar = c;
        ttype = 47;
        return 47;
      }
    }

    // A comment char drops the rest of the line and recurses for the next token; any other
    // character is returned as its own code, as an ordinary token.
    if ((ctype & 16) != 0) {
      while ((c = readChar()) != 10 && c != 13 && c >= 0)
        ;
      peekChar = c;
      return nextToken();
    } else {
      ttype = c;
      return c;
    }
  }

  public void pushBack() {
    // Push-back is one level only: calling it twice still replays the current token just once.
    if (ttype != TT_NOTHING)
      pushedBack = true;
  }

  public int lineno() {
    return lineNumber;
  }

  /**
   * Formats the current token for debugging: quoted strings show their text and other ordinary
   * characters show the character in single quotes.
   */
  public String toString() {
    String ret;
    switch (ttype) {
    case TT_EOF: // '\uFFFF'
      ret = "EOF";
      break;

    case TT_EOL: // '\n'
      ret = "EOL";
      break;
	case TT_NUMBER:
		ret = "n=" + nval;
		break;

	case TT_WORD:
		ret = sval;
		break;
	case TT_NOTHING:
		ret = "NOTHING";
		break;

    default:
		// The check against 256 keeps the ctype lookup in range for ordinary characters of 256 and
		// above.
		if (ttype < 256 && ((ctype[ttype] & QUOTE_FLAG) != 0)) 
		{
			ret = sval;
			break;
		} 
			else 
		{
			char s[] = new char[3];
			s[0] = s[2] = '\'';
			s[1] = (char) ttype;
			ret = new String(s);
		}
      break;
    }
    return "Token[" + ret + "], line " + lineNumber;
  }
}
