package com.melrinia.sinker;

import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

/**
 * Handler for one kind of service request, returning its response or throwing SinkerException.
 */
public abstract interface DataLoader
{
	public abstract ServiceResponse load(ServiceRequest3 request) throws SinkerException;

	/**
	 * Tells whether one instance may serve several requests.
	 */
	public abstract boolean isReusable();
}
