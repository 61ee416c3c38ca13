/*
 * Wraps algorithm parameters, given either as a spec or as an XML element named "algorithm", and
 * picks the concrete subclass for them. fromSpec selects by algorithm OID; fromEncoded tries the
 * subclass constructors in turn.
 */
package com.melrinia.security;

import com.melrinia.util.XmlElement;
import com.melrinia.security.gost.Gost2001ParamSet;
import com.melrinia.security.gost.Gost3410PrivateKey;
import com.melrinia.security.gost.GostKeySpec;

abstract class AlgParams
{
	/** из параметров */
	protected AlgParams(AlgParamSpec spec) {
		this.spec = spec;
	}
	/** из закодировнного вида параметров */
	protected AlgParams(XmlElement encodedParams) {
		// Any other name throws IllegalArgumentException, the exception fromEncoded catches to
		// move on to the next subclass.
		if (!"algorithm".equalsIgnoreCase(encodedParams.getName()))
			throw new IllegalArgumentException("" + encodedParams);
		this.encodedParams = encodedParams;
	}

	/** фабрика экземпляров */
	public static AlgParams fromSpec(AlgParamSpec spec) {
		// An unknown OID throws RuntimeException; a spec whose class does not fit its OID fails on
		// the cast.
		if (
			"1.2.643.2.2.3".equals(spec.getAlgorithmOID()) 
		 || "1.2.643.2.2.19".equals(spec.getAlgorithmOID()))
		    return new GostR3410ParamHolder((Gost3410PrivateKey)spec);
		else if (
			"1.2.643.7.1.1.1.2".equals(spec.getAlgorithmOID()) 
		 || "1.2.643.7.1.1.1.1".equals(spec.getAlgorithmOID()))
			return new SignatureAlgParams((GostKeySpec)spec);
		else if ("1.2.643.2.2.4".equals(spec.getAlgorithmOID()))
			return new MacAlgParams((Gost2001ParamSet)spec);
		else 
			throw new RuntimeException("unknown alg spec");
	}
	
	/** фабрика экземпляров */
	public static AlgParams fromEncoded(XmlElement ser) {
		AlgParams res = null;
		// The first constructor that does not throw IllegalArgumentException wins, tried as
		// MacAlgParams, GostR3410ParamHolder, then SignatureAlgParams; other exceptions propagate.
		try {
			res = new MacAlgParams(ser);
		} catch (IllegalArgumentException x) {
			try {
				res = new GostR3410ParamHolder(ser);
			} catch (IllegalArgumentException x1) {
				try {
					res = new SignatureAlgParams(ser);
				} catch (IllegalArgumentException x2) {
					throw new IllegalArgumentException("" + ser);
				}
			}
		}
		return res;
	}
	
	/** возвращает параметры алгоритма */
	public abstract AlgParamSpec getParamSpec();
	/** возвращает параметры алгоритма в упакованном виде */
	public abstract XmlElement getEncodedParams();

	/**
	 * Each constructor here sets only one of these two fields; the other stays null.
	 */
	protected AlgParamSpec spec;
	protected XmlElement encodedParams;
}
