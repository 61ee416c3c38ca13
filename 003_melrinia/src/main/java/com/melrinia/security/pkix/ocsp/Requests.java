/*
 * Keeps an ordered list of SingleRequest elements in the inherited elements list. The list starts
 * empty, is filled from an array, or is taken from an already decoded ASN1Sequence.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

public class Requests extends ConstructedSequence
{
	public static final Decoder2 TEMPLATE = new ResponseBytesDecoder2();

	public Requests()
	{
		super(Requests.class);
	}

	public Requests(SingleRequest[] requests)
	{
		super(Requests.class);
		for (SingleRequest req : requests)
		{
			elements.add(req);
		}
	}
	
	Requests(ASN1Sequence request)
	{
		super(request, Requests.class);
	}
	
	public SingleRequest[] getRequests()
	{
		// Copies the elements into a new array in list order, casting each one, so any element
		// that is not a SingleRequest makes this throw ClassCastException.
		SingleRequest[] singles = new SingleRequest[elements.size()];
		for (int i = 0; i < elements.size(); i++)
		{
			singles[i] = (SingleRequest) elements.get(i);
		}
		return singles;
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder().append("Requests [sequence=")
				.append(elements).append("]").toString();
	}
}
