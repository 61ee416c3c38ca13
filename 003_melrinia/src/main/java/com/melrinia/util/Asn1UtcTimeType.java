/*
 * Supplies what a time-type base class needs for one ASN.1 time kind: its tag, a type name, a flag
 * selecting UTCTime handling, and a factory that wraps a decoded Date in a value object.
 */
package com.melrinia.util;

import java.util.Date;

/**
 * DER/BER codec for ASN.1 UTCTime timestamp items.
 */
public class Asn1UtcTimeType extends TimeTypeBase implements Decoder2
{
	protected Asn1Tag getTag()
	{
		return TimestampMessage.TAG;
	}

	public boolean matchesTag(Asn1Tag tag)
	{
		return TimestampMessage.TAG.equals(tag);
	}

	protected boolean isUtcTime()
	{
		return true;
	}

	protected String getTypeName()
	{
		return "ASN1UTCTime";
	}

	protected TimeValue createTime(Date time)
	{
		return new TimestampMessage(time);
	}
}
