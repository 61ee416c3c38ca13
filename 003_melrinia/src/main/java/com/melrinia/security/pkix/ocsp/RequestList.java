package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.asn1.Decoder;
import com.melrinia.security.asn1.Sequence;
import com.melrinia.security.pkix.primitive.SequenceWrapper;

/**
 * Sequence of Request entries; every element is expected to be a Request.
 */
public class RequestList extends SequenceWrapper
{
	public static final Decoder decoder = new RequestListDecoder();
	
	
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
			sequence.add(request);
		}
	}
	
	
	RequestList(Sequence wrappedObject)
	{
		super(wrappedObject, RequestList.class);
	}
	
	
	/**
	 * Copies into a fresh array; a non-Request element would fail with ClassCastException.
	 */
	public Request[] getRequests()
	{
		Request[] requests = new Request[sequence.size()];
		
		for (int i=0; i < sequence.size(); i++)
		{
			requests[i] = (Request) sequence.get(i);
		}
		
		return requests;
	}
	
	
	@Override
	public String toString()
	{
		return "Requests [sequence=" + sequence + "]";
	}
}
