/*
 * Holds GOST R 34.10-94 key parameters in two forms: a GostParameterSpec, and an XML "algorithm"
 * element with P, Q and A children in hex. Each constructor supplies one form. getKey and
 * getParams build the missing form on their first call and cache it in the inherited key and
 * params fields.
 */
package com.melrinia.security;

import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.provider.GostParameterSpec;
import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;

import java.util.Properties;

final class Gost94KeyInfo extends KeyInfoBase {
	
	public Gost94KeyInfo(GostParameterSpec keyParams) {
		super(keyParams);
	}
	
	public Gost94KeyInfo(XmlElement params) {
		super(params);
		String algName = params.getAttribute("name");
		// Only the names "GOST" and "GOST R 34.10-94" pass, and this check runs after
		// super(params). Any other name, null included, throws with the element's text as the
		// message.
		if (! ("GOST".equals(algName) || 
				"GOST R 34.10-94".equals(algName))) {
			throw new IllegalArgumentException(""+params);
		}
	}
	
	@Override
	public final GostAlgParams getKey() {
		if (key != null) {
			return key;
		}
		// Reads P, Q and A as hex strings from the element's properties and decodes each into
		// bytes.
		Properties props = ParamCodec.toProperties(params);
		byte[] p = ParamCodec.fromHexString(props.getProperty("P"));
		byte[] q = ParamCodec.fromHexString(props.getProperty("Q"));
		byte[] a = ParamCodec.fromHexString(props.getProperty("A"));
		key = new GostParameterSpec(p, q, a);
		
		return key;
	}
	
	@Override
	public final XmlElement getParams() {
		if (params != null) {
			return params;
		}
		params = new XmlElement(true);
		params.setName("algorithm");
		params.setAttribute("name", "GOST R 34.10-94");
		// This line is reached only while params is null, which is the spec-constructor case, so
		// it relies on key holding a GostParameterSpec.
		GOST3410Params paramSet = ((GostParameterSpec) key).getParams();
		params.addChild(ParamCodec.createParam("P", ParamCodec.toHexString(paramSet.getP())));
		params.addChild(ParamCodec.createParam("Q", ParamCodec.toHexString(paramSet.getQ())));
		params.addChild(ParamCodec.createParam("A", ParamCodec.toHexString(paramSet.getA())));

		return params;
	}
	

}
