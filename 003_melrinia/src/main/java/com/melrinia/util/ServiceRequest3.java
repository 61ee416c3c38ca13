/*
 * Carries one request: its handler, uid, parameters and body, all as public mutable fields. The
 * constructors differ only in the form the parameters arrive in.
 */
package com.melrinia.util;

import java.util.Properties;
import java.util.Vector;

public class ServiceRequest3
{
	/**
	 *identifier on determining an operation
	 */
	public String uid;
	/**
	 * params of the query
	 */
	public Properties params;
	/**
	 * type of the query
	 */
	public ResultHandler type;
	/**
	 * object. the basic body of the message
	 */
	public Object data;

	public ServiceRequest3(ResultHandler type, String uid,
						  Properties params, Object data)
	{
		this.type = type;
		this.uid = uid;
		this.params = params;
		this.data = data;
	}

	/**
	 * Constructor
	 */
	public ServiceRequest3(ResultHandler  type, String uid,
						  Vector params, Object data)
	{
		this.type = type;
		this.uid = uid;
		this.data = data;

		// The list is read as alternating keys and values, and an odd last element is dropped, so
		// [a, 1, b] gives {a=1}. A null list leaves params null, and each element must be a
		// String.
		if(params != null)
		{
			this.params = new Properties();
			for(int i = 0; i < params.size()/2; i++)
				this.params.put(
					(String)params.elementAt(2*i),
					(String)params.elementAt(2*i + 1));
		}
	}

	/**
	 * Constructor
	 */
	public ServiceRequest3(ResultHandler  type, String uid,
						  String[] params, Object data)
	{
		this.type = type;
		this.uid = uid;
		this.data = data;

		// Uses the same pairing as the Vector form; since Properties rejects null keys and values,
		// a null entry in a used pair throws.
		if(params != null)
		{
			this.params = new Properties();
			for(int i = 0; i < params.length/2; i++)
				this.params.put(params[2*i], params[2*i + 1]);
		}
	}

	/**
	 * Text representation of request
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result. append("UID=");
		result. append(uid);
		result. append(", param=");
		result. append(params);

		if(data != null)
		{
			result. append(", data=");
			// Newlines become ';' so the whole request prints on one line.
			result. append(data.toString().replace('\n', ';'));
		}

		return result.toString();
	}
}
