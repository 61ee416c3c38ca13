package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.provider.GostParameterSet;

import java.util.Properties;

/**
 * Algorithm info for GOST R 34.10-2012 keys
 */
final class Gost2012ParamsSpec extends KeyInfoBase {
	/**
	 * Creates algorithm info from parameter set
	 * @param key parameter set to create from
	 */
	public Gost2012ParamsSpec(GostParameterSet key) {
		super(key);
	}

	/**
	 * Creates algorithm info from xml representation; the parameter set comes from the OID
	 * attribute when there is one.
	 * @param obj xml representation of algorithm info
	 * @throws IllegalArgumentException if the algorithm name is not GOST R 34.10-2012
	 */
	public Gost2012ParamsSpec(XmlElement obj) {
		super(obj);

		String name = obj.getString("name");
		if ("GOST R 34.10-2012-512/GOST R 34.11-2012-512".equals(name))
			name = "GOST R 34.10-2012-512";
		if ("GOST R 34.10-2012-256/GOST R 34.11-2012-256".equals(name))
			name = "GOST R 34.10-2012-256";
		if (!"GOST R 34.10-2012-512".equals(name) && !"GOST R 34.10-2012-256".equals(name))
			throw new IllegalArgumentException(String.valueOf(obj));

		String oid = obj.getString("OID");
		if (oid != null)
			key = new GostParameterSet(oid);
	}

	/**
	 * Returns the parameter set, parsing it from xml if needed
	 * @return parameter set
	 */
	@Override
	public final GostAlgParams getKey() {
		if (key != null) return key;

		Properties props = ParamCodec.toProperties(params);

		key = new GostParameterSet(
				ParamCodec.fromHexString(props.getProperty("P")),
				ParamCodec.fromHexString(props.getProperty("A")),
				ParamCodec.fromHexString(props.getProperty("B")),
				ParamCodec.fromHexString(props.getProperty("Q")),
				ParamCodec.fromHexString(props.getProperty("Px")),
				ParamCodec.fromHexString(props.getProperty("Py")));

		return key;
	}

	/**
	 * Returns parameters
	 * @return parameters of key
	 */
	@Override
	public final XmlElement getParams() {
		if (params != null) return params;

		GostParameterSet gkey = (GostParameterSet) key;
		params = new XmlElement(true); params.setName("algorithm");
		params.setAttribute("OID", gkey.getCurveName());
		params.setAttribute("name", "1.2.643.7.1.1.1.2".equals(gkey.getOid())
				? "GOST R 34.10-2012-512/GOST R 34.11-2012-512"
				: "GOST R 34.10-2012-256/GOST R 34.11-2012-256");
		params.addChild(ParamCodec.createParam("P", ParamCodec.toHexString(gkey.getCurveP())));
		params.addChild(ParamCodec.createParam("A", ParamCodec.toHexString(gkey.getCurveA())));
		params.addChild(ParamCodec.createParam("B", ParamCodec.toHexString(gkey.getCurveB())));
		params.addChild(ParamCodec.createParam("Q", ParamCodec.toHexString(gkey.getCurveQ())));
		params.addChild(ParamCodec.createParam("Px", ParamCodec.toHexString(gkey.getCurveX())));
		params.addChild(ParamCodec.createParam("Py", ParamCodec.toHexString(gkey.getCurveY())));

		return params;
	}
}
