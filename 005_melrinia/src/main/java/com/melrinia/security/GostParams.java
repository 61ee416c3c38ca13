package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.provider.GostCurveParams;

import java.util.Properties;

/**
 * Algorithm info for GOST R 34.10-2001 keys
 */
final class GostParams extends KeyInfoBase {
	/**
	 * Creates algorithm info from curve parameters
	 * @param key curve parameters to create from
	 */
	public GostParams(GostCurveParams key) {
		super(key);
	}

	/**
	 * Creates algorithm info from xml representation
	 * @param obj xml representation of algorithm info
	 * @throws IllegalArgumentException if the algorithm name is not GOST R 34.10-2001
	 */
	public GostParams(XmlElement obj) {
		super(obj);

		// The base constructor has already run on obj when the name is checked.
		if (!"GOST R 34.10-2001".equals(obj.getString("name")))
			throw new IllegalArgumentException(String.valueOf(obj));
	}

	/**
	 * Returns curve parameters, parsing them from xml if needed
	 * @return curve parameters
	 */
	@Override
	public final GostAlgParams getKey() {
		// Parsed once from params and cached in key; later calls return the same object.
		if (key != null) return key;

		// Create properties
		Properties props = ParamCodec.toProperties(params);

		// Extract params
		byte[] P = ParamCodec.fromHexString(props.getProperty("P"));
		// The property names must match the ones getParams writes, or parsing fails to find them.
		byte[] A = ParamCodec.fromHexString(props.getProperty("A"));
		byte[] B = ParamCodec.fromHexString(props.getProperty("B"));
		byte[] Q = ParamCodec.fromHexString(props.getProperty("Q"));
		byte[] Px = ParamCodec.fromHexString(props.getProperty("Px"));
		byte[] Py = ParamCodec.fromHexString(props.getProperty("Py"));

	    // create key
	    key = new GostCurveParams(P, A, B, Q, Px, Py);

	    return key;
	}
	
	/**
	 * Returns parameters
	 * @return parameters of key
	 */
	@Override
	public final XmlElement getParams() {
		// check if created earlier
		if (params != null) return params;

		// create xml from scratch
		params = new XmlElement(true); params.setName("algorithm");
		params.setAttribute("name",  "GOST R 34.10-2001");
		// set parameters
		GostCurveParams gkey = (GostCurveParams) key;
		
	    // Children P, A, B, Q, Px, Py use the same names getKey reads back.
	    params.addChild(ParamCodec.createParam("P", ParamCodec.toHexString(gkey.getP())));
	    params.addChild(ParamCodec.createParam("A", ParamCodec.toHexString(gkey.getA())));
	    params.addChild(ParamCodec.createParam("B", ParamCodec.toHexString(gkey.getB())));
	    params.addChild(ParamCodec.createParam("Q", ParamCodec.toHexString(gkey.getQ())));
	    params.addChild(ParamCodec.createParam("Px", ParamCodec.toHexString(gkey.getX())));
	    params.addChild(ParamCodec.createParam("Py", ParamCodec.toHexString(gkey.getY())));

		return params;
	}
}
