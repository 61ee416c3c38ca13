/*
 * Maps OCSP response statuses to their enumerated codes and back.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.Asn1Enumerated;

public enum ResponseStatus
{
	SUCCESSFUL(0), 
	MALFORMED_REQUEST(1), 
	INTERNAL_ERROR(2), 
	TRY_LATER(3), 
	SIG_REQUIRED(5), 
	UNAUTHORIZED(6);
	
	private int code;
	
	ResponseStatus(int code)
	{
		this.code = code;
	}
	
	public static ResponseStatus[] copyValues()
	{
		return values().clone();
	}
	
	public final Asn1Enumerated toAsn1()
	{
		return new Asn1Enumerated(code);
	}
	
	/**
	 * Linear search over the constants: code 5 returns SIG_REQUIRED, while code 4, or any other
	 * value without a constant, throws IllegalArgumentException.
	 */
	public static ResponseStatus fromCode(Asn1Enumerated code)
	{
		for (ResponseStatus each : copyValues())
		{
			if (each.code == code.intValue())
			{
				return each;
			}
		}
		throw new IllegalArgumentException("Unknown code " + code.intValue());
	}
}
