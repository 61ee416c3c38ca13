package com.melrinia.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Key/value list stored as text lines; keys are upper-cased.
 */
public class PropertyList
{
	private static final String DEFAULT_ENCODING = "ISO8859_1";

	private String encoding = DEFAULT_ENCODING;
	private final Hashtable entries = new Hashtable();
	private final char SEPARATOR = ':';
	private final char ESCAPE = '\u0002';
	private final char NEWLINE = '\n';

	public void setEncoding( String encodingName )
	{
		encoding = encodingName == null || encodingName.length() == 0 ? DEFAULT_ENCODING : encodingName;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void put( String key, String entry )
	{
		key = key.toUpperCase();
		entry = entry == null ? "" : entry;

		entries.put( key, entry );
	}

	public String get( String key )
	{
		return (String)entries.get( key.toUpperCase() );
	}

	public Enumeration keys()
	{
		return entries.keys();
	}
	
	public void store( OutputStream s )
		throws IOException
	{
		s.write( encoding.getBytes() );
		s.write( NEWLINE );
		writeHeader( s );
		
		Enumeration es = entries.keys();
		while( es.hasMoreElements() )
		{
			String key = (String)es.nextElement();
			String value = get( key );

			key = escape( key );
			value = escape( value );

			s.write( key.getBytes( encoding ) );
			s.write( SEPARATOR );
			
			s.write( value.getBytes( encoding ) );
			s.write( NEWLINE );
		}
		s.write( NEWLINE );
		s.flush();
	}

	private String escape( String value )
	{
		if( -1 == value.indexOf( SEPARATOR ) && -1 == value.indexOf( NEWLINE ) )
			return value;

		StringBuffer sb = new StringBuffer( value.length() );
		for( int i = 0; i < value.length(); i++ )
		{
			if( value.charAt( i ) == SEPARATOR || value.charAt( i ) == NEWLINE )
				sb.append( ESCAPE );
			sb.append( value.charAt( i ) );
		}
		return sb.toString();
	}

	protected void writeHeader( java.io.OutputStream s )
		throws IOException
	{
	}

	public void load( java.io.InputStream s )
		throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		byte[] firstLine = readFirstLine( s, buf );
		setEncoding( new String( firstLine ) );

		readHeader( s, buf );

		byte[] line;
		while( true )
		{
			final int sepPos = readUntilSeparator( s, buf, SEPARATOR );
			line = buf.toByteArray();

			if( sepPos == -1 )
				break;

			String key = new String( line, 0, sepPos, encoding );
			String value = new String( line, sepPos + 1, line.length - sepPos - 1, encoding );

			put( key, value );
		}
	}

	protected void readHeader( java.io.InputStream s, java.io.ByteArrayOutputStream baos )
		throws IOException
	{
	}

	protected byte[] readFirstLine( java.io.InputStream s, java.io.ByteArrayOutputStream baos )
		throws IOException
	{
		readUntilSeparator( s, baos, (char)0 );
		return baos.toByteArray();
	}

	private int readUntilSeparator( java.io.InputStream s, java.io.ByteArrayOutputStream baos, char sep )
		throws IOException
	{
		baos.reset();
		int sepPos = -1;
		int curr = 0;
		int prev = 0;
		while( ( curr = s.read() ) >= 0 )
		{
			// end of line
			if( curr == NEWLINE && prev != ESCAPE )
				break;

			if( curr == sep )
			{
				// A separator at the beginning of the line or after
				// an escape char is not taken as a separator
				if( prev != 0 && prev != ESCAPE )
					sepPos = baos.size();
			}
			if( curr != ESCAPE )
				baos.write( curr );
			prev = curr;
		}
		return sepPos;
	}
}
