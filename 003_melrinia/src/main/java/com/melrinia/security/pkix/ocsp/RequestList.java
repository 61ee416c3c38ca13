/*
 * Keeps an ordered list of Request entries on top of ConstructedSequence and hands them back as an
 * array.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.ConstructedSequence;
import com.melrinia.util.Decoder2;


/**
 * ASN1Sequence of Request entries; every element is expected to be a Request.
 */
public class RequestList extends ConstructedSequence
{
	public static final Decoder2 decoder = new OcspResponseParser();
	
	
	/**
	 * Конструктор по-умолчанию
	 */
	public RequestList()
	{
		super(RequestList.class);
	}
	
	
	public RequestList(Request[] requests)
	{
		super(RequestList.class);
		
		for (Request request : requests)
		{
			// The order of the input array is kept, and a null array throws NullPointerException
			// in this loop.
			elements.add(request);
		}
	}
	
	
	/**
	 * This package-private constructor wraps a sequence that has already been parsed.
	 */
	RequestList(ASN1Sequence wrappedObject)
	{
		super(wrappedObject, RequestList.class);
	}
	
	
	public Request[] getRequests()
	{
		Request[] requests = new Request[elements.size()];
		
		for (int i=0; i < elements.size(); i++)
		{
			// Each cast throws ClassCastException if an element is not a Request.
			requests[i] = (Request) elements.get(i);
		}
		
		return requests;
	}
	
	
	@Override
	public String toString()
	{
		return "Requests [sequence=" + elements + "]";
	}
}
