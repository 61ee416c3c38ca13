/*
 * Splits character input into tokens using a 256-entry table that gives each character code
 * whitespace, numeric, word, quote or comment class bits. Each nextToken call reads through
 * readChar and skips whitespace and comments. It returns a token type and sets stringValue for
 * words and quoted text, or numberValue as a BigDecimal for numbers. One character of lookahead is
 * carried in pushedChar between calls, and pushBack makes the next call return the current token
 * again.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;

class Tokenizer
{
	/**
	 * The public constructors set exactly one of reader and inputStream; readChar prefers reader.
	 */
	private Reader reader = null;
	private InputStream inputStream = null;
	private char buf[] = new char[20];
	/**
	 * Holds one character of lookahead between calls. NO_CHAR means there is none. PENDING_EOL
	 * marks that a '\r' was just returned as end of line, so a '\n' right after it must be
	 * swallowed.
	 */
	private int pushedChar = Integer.MAX_VALUE;
	private static final int NO_CHAR = Integer.MAX_VALUE;
	private static final int PENDING_EOL = Integer.MAX_VALUE - 1;
	private boolean pushedBack;
	private boolean lowerCaseMode;
	private int lineNumber = 1;
	private boolean eolIsSignificant = false;
	private boolean slashSlashComments = false;
	private boolean slashStarComments = false;
	/**
	 * Holds the class bits for character codes 0 to 255; nextToken treats any code of 256 or more
	 * as a word character.
	 */
	private byte[] ctype = new byte[256];
	private static final byte CT_WHITESPACE = 1;

	private static final byte CT_NUMERIC = 2;

	private static final byte CT_WORD = 4;

	private static final byte CT_QUOTE = 8;

	private static final byte CT_COMMENT = 16;

	public int tokenType = -4;

	public static final int TOKEN_EOF = -1;

	public static final int TOKEN_EOL = '\n';

	public static final int TOKEN_NUMBER = -2;

	public static final int TOKEN_WORD = -3;

	private static final int TOKEN_NOTHING = -4;

	public String stringValue;

	public BigDecimal numberValue;

	/**
	 * Sets the default syntax. Letters and codes 160 to 255 are word characters and codes 0 to 32
	 * are whitespace. '/' starts a line comment, both quote marks delimit strings, and digits, '.'
	 * and '-' are numeric.
	 */
	private Tokenizer()
	{
		this.setWordChars('a', 'z');
		this.setWordChars('A', 'Z');
		this.setWordChars(160, 255);
		this.setWhitespaceChars(0, ' ');
		this.setCommentChar('/');
		this.setQuoteChar('"');
		this.setQuoteChar('\'');
		this.parseNumbers();
	}

	public Tokenizer( InputStream inputStream )
	{
		this();

		if( inputStream == null )
		{
			throw (new NullPointerException());
		}

		this.inputStream = inputStream;
	}

	public Tokenizer( Reader reader )
	{
		this();

		if( reader == null )
		{
			throw (new NullPointerException());
		}

		this.reader = reader;
	}

	public void resetSyntax()
	{
		int i = this.ctype.length;

		while( --i >= 0 )
		{
			this.ctype[i] = 0;
		}
	}

	/**
	 * Bounds are clamped to 0..255 and an empty range changes nothing. The word bit is ORed in, so
	 * a character keeps its other bits, while setWhitespaceChars and setOrdinaryChars replace all
	 * bits.
	 */
	public void setWordChars( int low, int high )
	{
		if( low < 0 )
			low = 0;
		if( high >= this.ctype.length )
			high = this.ctype.length - 1;
		while( low <= high )
			this.ctype[low++] |= CT_WORD;
	}

	public void setWhitespaceChars( int low, int high )
	{
		if( low < 0 )
			low = 0;
		if( high >= this.ctype.length )
			high = this.ctype.length - 1;
		while( low <= high )
			this.ctype[low++] = CT_WHITESPACE;
	}

	public void setOrdinaryChars( int low, int high )
	{
		if( low < 0 )
			low = 0;
		if( high >= this.ctype.length )
			high = this.ctype.length - 1;
		while( low <= high )
			this.ctype[low++] = 0;
	}

	public void setOrdinaryChar( int ch )
	{
		if( ch >= 0 && ch < this.ctype.length )
			this.ctype[ch] = 0;
	}

	public void setCommentChar( int ch )
	{
		if( ch >= 0 && ch < this.ctype.length )
			this.ctype[ch] = CT_COMMENT;
	}

	public void setQuoteChar( int ch )
	{
		if( ch >= 0 && ch < this.ctype.length )
			this.ctype[ch] = CT_QUOTE;
	}

	public void parseNumbers()
	{
		for( int i = '0'; i <= '9'; i++ )
		{
			this.ctype[i] |= CT_NUMERIC;
		}

		this.ctype['.'] |= CT_NUMERIC;
		this.ctype['-'] |= CT_NUMERIC;
	}

	public void setEolIsSignificant( boolean b )
	{
		this.eolIsSignificant = b;
	}

	public void setSlashStarComments( boolean b )
	{
		this.slashStarComments = b;
	}

	public void setSlashSlashComments( boolean b )
	{
		this.slashSlashComments = b;
	}

	public void setLowerCaseMode( boolean b )
	{
		this.lowerCaseMode = b;
	}

	private int readChar() throws IOException
	{
		if( this.reader != null )
			return this.reader.read();
		else if( this.inputStream != null )
			return this.inputStream.read();
		else
			throw new IllegalStateException();
	}

	public int nextToken() throws IOException
	{
		if( this.pushedBack )
		{
			this.pushedBack = false;
			return this.tokenType;
		}

		byte ct[] = this.ctype;
		this.stringValue = null;

		int c = this.pushedChar;

		if( c < 0 )
			c = NO_CHAR;

		// After an EOL produced by '\r', a '\n' that follows directly is dropped, so "\r\n" yields
		// one EOL.
		if( c == PENDING_EOL )
		{
			c = this.readChar();

			if( c < 0 )
			{
				return (this.tokenType = TOKEN_EOF);
			}
			else if( c == '\n' )
			{
				c = NO_CHAR;
			}
		}

		if( c == NO_CHAR )
		{
			c = this.readChar();

			if( c < 0 )
			{
				return (this.tokenType = TOKEN_EOF);
			}
		}

		this.tokenType = c;
		this.pushedChar = NO_CHAR;

		byte ctype = c < 256 ? ct[c] : CT_WORD;

		// Each '\r', '\n' or "\r\n" adds one to lineNumber; with eolIsSignificant, the first one
		// ends the call as TOKEN_EOL.
		while( (ctype & CT_WHITESPACE) != 0 )
		{
			if( c == '\r' )
			{
				this.lineNumber++;
				if( this.eolIsSignificant )
				{
					this.pushedChar = PENDING_EOL;
					return (this.tokenType = TOKEN_EOL);
				}
				c = this.readChar();
				if( c == '\n' )
				{
					c = this.readChar();
				}
			}
			else
			{
				if( c == '\n' )
				{
					this.lineNumber++;
					if( this.eolIsSignificant )
					{
						return (this.tokenType = TOKEN_EOL);
					}
				}
				c = this.readChar();
			}

			if( c < 0 )
			{
				return (this.tokenType = TOKEN_EOF);
			}

			ctype = c < 256 ? ct[c] : CT_WORD;
		}

		if( (ctype & CT_NUMERIC) != 0 )
		{
			boolean isNegative = false;

			// A '-' not followed by a digit or '.' is returned as an ordinary '-' token, and the
			// character read after it is kept as lookahead.
			if( c == '-' )
			{
				c = this.readChar();

				if( c != '.' && (c < '0' || c > '9') )
				{
					this.pushedChar = c;
					return (this.tokenType = '-');
				}

				isNegative = true;
			}

			boolean fraction = false;
			StringBuffer sb = new StringBuffer();

			// Only digits and one '.' are taken. A second '.' ends the number, so "1.2.3" gives
			// 1.2 and then ".3", read as 0.3.
			while( true )
			{
				if( c == '.' && !fraction )
				{
					fraction = true;
					sb.append( (char)c );
				}
				else if( ( c >= '0' ) && ( c <= '9' ) )
				{
					sb.append( c - '0' );
				}
				else
				{
					break;
				}

				c = this.readChar();
			}

			this.pushedChar = c;

			// A lone '.' becomes "0.", which BigDecimal accepts as zero; "-.5" gives -0.5.
			if( fraction && sb.length() == 1 ) sb.insert( 0, '0' );
			this.numberValue = new BigDecimal( sb.toString() );
			if( isNegative ) this.numberValue = this.numberValue.negate();

			return (this.tokenType = TOKEN_NUMBER);
		}

		if( (ctype & CT_WORD) != 0 )
		{
			int i = 0;

			// Numeric characters after word characters stay in the same word, so "ab1-2" is a
			// single word; the buffer doubles in size when full.
			do
			{
				if( i >= this.buf.length )
				{
					char nb[] = new char[this.buf.length * 2];
					System.arraycopy( this.buf, 0, nb, 0, this.buf.length );
					this.buf = nb;
				}

				this.buf[i++] = (char)c;
				c = this.readChar();
				ctype = c < 0 ? CT_WHITESPACE : (c < 256 ? ct[c] : CT_WORD);
			} while( (ctype & (CT_WORD | CT_NUMERIC)) != 0 );

			this.pushedChar = c;
			this.stringValue =
				String.copyValueOf( this.buf, 0, i );
			if( this.lowerCaseMode )
				this.stringValue = this.stringValue.toLowerCase();
			return (this.tokenType = TOKEN_WORD);
		}

		if( (ctype & CT_QUOTE) != 0 )
		{
			this.tokenType = c;

			int i = 0;
			c = this.readChar();

			// The string ends at the same quote character, a line break or end of input; only a
			// closing quote is consumed.
			while( c >= 0 && c != this.tokenType && c != '\n' && c != '\r' )
			{
				int c2;
				if( c != '\\' )
				{
					c2 = c;
					c = this.readChar();
				}
				else
				{
					int ch1 = c2 = this.readChar();

					// Octal escapes take up to three digits, the third only when the first is '0'
					// to '3', so the value stays at most 255; "\101" gives 65. Escapes not listed
					// below keep the character itself, so \q gives q.
					if( c2 >= '0' && c2 <= '7' )
					{
						c2 -= '0';
						int ch2 = this.readChar();
						if( '0' <= ch2 && ch2 <= '7' )
						{
							c2 = (c2 << 3) + (ch2 - '0');
							ch2 = this.readChar();
							if( '0' <= ch2 && ch2 <= '7' && ch1 <= '3' )
							{
								c2 = (c2 << 3) + (ch2 - '0');
								c = this.readChar();
							}
							else
							{
								c = ch2;
							}
						}
						else
						{
							c = ch2;
						}
					}
					else
					{
						switch( c2 )
						{
							case 'a':
								c2 = 0x7;
								break;
							case 'b':
								c2 = 0x8;
								break;
							case 'f':
								c2 = 0xC;
								break;
							case 'n':
								c2 = 0xA;
								break;
							case 'r':
								c2 = 0xD;
								break;
							case 't':
								c2 = 0x9;
								break;
							case 'v':
								c2 = 0xB;
								break;
						}
						c = this.readChar();
					}
				}

				if( i >= this.buf.length )
				{
					char nb[] = new char[this.buf.length * 2];
					System.arraycopy( this.buf, 0, nb, 0, this.buf.length );
					this.buf = nb;
				}

				this.buf[i++] = (char)c2;
			}

			this.pushedChar = c == this.tokenType ? NO_CHAR : c;

			this.stringValue = String.copyValueOf( this.buf, 0, i );

			return this.tokenType;
		}

		// '/' is checked here only when a slash comment mode is on. Otherwise it reaches the plain
		// comment-character test below, which by default skips the rest of the line.
		if( c == '/' && (this.slashSlashComments || this.slashStarComments) )
		{
			c = this.readChar();

			if( c == '*' && this.slashStarComments )
			{
				int prevc = 0;

				while( (c = this.readChar()) != '/' || prevc != '*' )
				{
					if( c == '\r' )
					{
						this.lineNumber++;
						c = this.readChar();
						if( c == '\n' )
						{
							c = this.readChar();
						}
					}
					else
					{
						if( c == '\n' )
						{
							this.lineNumber++;
							c = this.readChar();
						}
					}

					if( c < 0 )
					{
						return (this.tokenType = TOKEN_EOF);
					}

					prevc = c;
				}

				return this.nextToken();
			}
			else if( c == '/' && this.slashSlashComments )
			{
				while( (c = this.readChar()) >= 0 && c != '\n' && c != '\r' ) ;
				// The line break is kept as lookahead, so the next call counts it and can report
				// it as TOKEN_EOL.
				this.pushedChar = c;
				return this.nextToken();
			}
			else if( ( ct['/'] & CT_COMMENT ) != 0 )
			{
				while( (c = this.readChar()) >= 0 && c != '\n' && c != '\r' ) ;
				this.pushedChar = c;
				return this.nextToken();
			}
			else
			{
				// Neither comment form matched, so '/' becomes an ordinary token and the character
				// after it is kept as lookahead.
				this.pushedChar = c;
				return (this.tokenType = '/');
			}
		}

		if( (ctype & CT_COMMENT) != 0 )
		{
			while( (c = this.readChar()) >= 0 && c != '\n' && c != '\r' ) ;
			this.pushedChar = c;
			return this.nextToken();
		}

		return (this.tokenType = c);
	}

	public void pushBack()
	{
		// Ignored before the first token. Only one level is kept, so calling it twice still
		// replays the token only once.
		if( this.tokenType != TOKEN_NOTHING )
			this.pushedBack = true;
	}

	public int getLineNumber()
	{
		return this.lineNumber;
	}

	public String toString()
	{
		String ret;
		switch( this.tokenType )
		{
			case TOKEN_NOTHING:
				ret = "NOTHING";
				break;
			case TOKEN_EOF:
				ret = "EOF";
				break;
			case TOKEN_EOL:
				ret = "EOL";
				break;
			case TOKEN_WORD:
				ret = this.stringValue;
				break;
			case TOKEN_NUMBER:
				ret = "n=" + this.numberValue;
				break;
			default:
				if( this.tokenType < 256 &&
					( this.ctype[this.tokenType] & CT_QUOTE ) != 0 )
				{
					ret = this.stringValue;
					break;
				}

				char s[] = new char[3];
				s[0] = s[2] = '\'';
				s[1] = (char)this.tokenType;
				ret = new String( s );
				break;
		}

		return "Token[" + ret + "], line " + this.lineNumber;
	}
}
