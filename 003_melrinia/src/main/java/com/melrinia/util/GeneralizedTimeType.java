package com.melrinia.util;

import java.util.Date;

public class GeneralizedTimeType extends TimeTypeBase implements Decoder2
{
	@Override
	protected Asn1Tag getTag()
	{
		return DateValue.TAG;
	}
	
	@Override
	public boolean matchesTag(Asn1Tag tag)
	{
		// Accepts only the tag returned by getTagInstance.
		return DateValue.TAG.equals(tag);
	}
	
	@Override
	protected String getTypeName()
	{
		return "ASN1GeneralizedTime";
	}

	@Override
	protected boolean isUtcTime()
	{
		// Selects the generalized form in the base class rather than UTCTime.
		return false;
	}
	
	@Override
	protected TimeValue createTime(Date d)
	{
		return new DateValue(d);		
	}
}
