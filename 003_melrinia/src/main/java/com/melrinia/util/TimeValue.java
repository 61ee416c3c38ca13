/*
 * Encodes a date as an ASN.1 time value, where a subclass chooses the form through isUtcTime. The
 * form picks the number 13 or 15 for the header and a two-digit or four-digit year, followed by
 * month, day, hour, minute and second as ASCII digit pairs and a final 'Z'. The date comes from
 * setDate and must be non-null before encode, equals or hashCode run.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class TimeValue extends EncodableBase
{
	public final static TagClass UNIVERSAL_TAG_CLASS = TagClass.PRIMITIVE;

	private Date date;

	public Date getDate()
	{
		return( date );
	}

	protected abstract boolean isUtcTime();

	protected void setDate( Date date )
	{
		this.date = date;
	}

	public void encode( Asn1Tag tag, OutputStream out ) throws IOException
	{
		if( isUtcTime() )
		{
			new Asn1Object( tag, UNIVERSAL_TAG_CLASS, 13L ).encodeTo( out );
		}
		else
		{
			new Asn1Object( tag, UNIVERSAL_TAG_CLASS, 15L ).encodeTo( out );
		}

		// The GMT calendar makes every field GMT regardless of the default zone, which matches the
		// trailing 'Z'.
		Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		cal.setTime( date );

		int y;

		if( isUtcTime() )
		{
			y = cal.get( Calendar.YEAR );
			// The century is dropped: for 2024, (24 / 10) gives '2' and 4 gives '4', so the output
			// is "24".
			out.write( ( ( y % 100 ) / 10 ) + '0' );
			out.write( ( y % 10 ) + '0' );
		}
		else
		{
			y = cal.get( Calendar.YEAR );
			// For 2024 this writes '2', '0', '2', '4'; a year above 9999 loses its leading digits.
			out.write( ( ( y % 10000 ) / 1000 ) + '0' );
			out.write( ( ( y % 1000 ) / 100 ) + '0' );
			out.write( ( ( y % 100 ) / 10 ) + '0' );
			out.write( ( y % 10 ) + '0' );
		}

		// Calendar.MONTH counts from zero, so adding 1 gives the range 1 to 12.
		y = cal.get( Calendar.MONTH ) + 1;
		Asn1Assert.assertTrue( y >= 1 && y <= 12 );
		out.write( ( y / 10 ) + '0' );
		out.write( ( y % 10 ) + '0' );

		y = cal.get( Calendar.DAY_OF_MONTH );
		Asn1Assert.assertTrue( y >= 1 && y <= 31 );
		out.write( ( y / 10 ) + '0' );
		out.write( ( y % 10 ) + '0' );

		y = cal.get( Calendar.HOUR_OF_DAY );
		Asn1Assert.assertTrue( y >= 0 && y <= 23 );
		out.write( ( y / 10 ) + '0' );
		out.write( ( y % 10 ) + '0' );

		y = cal.get( Calendar.MINUTE );
		Asn1Assert.assertTrue( y >= 0 && y <= 59 );
		out.write( ( y / 10 ) + '0' );
		out.write( ( y % 10 ) + '0' );

		y = cal.get( Calendar.SECOND );
		Asn1Assert.assertTrue( y >= 0 && y <= 59 );
		out.write( ( y / 10 ) + '0' );
		out.write( ( y % 10 ) + '0' );

		// Milliseconds are never written, so two dates that differ only below a second encode
		// alike.
		out.write( 'Z' );
	}

	public boolean equals( Object obj )
	{
		if( !( obj instanceof TimeValue ) )
			return( false );
		TimeValue other = (TimeValue) obj;
		// Two values are equal only when both the tag and the date match.
		return( getTag().equals( other.getTag() ) && date.equals( other.date ) );
	}

	public int hashCode()
	{
		return( getTag().hashCode() + date.hashCode() );
	}
}
