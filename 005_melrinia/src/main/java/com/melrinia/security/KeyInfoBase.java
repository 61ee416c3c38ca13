/*
 * Base for key algorithm descriptions built either from GostAlgParams or from an XML element,
 * which must be named "algorithm" in any letter case.
 */
package com.melrinia.security;

import com.melrinia.util.XmlElement;

abstract class KeyInfoBase {
	protected XmlElement params;
	protected GostAlgParams key;

	protected KeyInfoBase(GostAlgParams key) {
		this.key = key;
	}

	protected KeyInfoBase(XmlElement params) {
		if (!"algorithm".equalsIgnoreCase(params.getName())) {
			throw new IllegalArgumentException("" + params);
		}
		this.params = params;
	}

	/**
	 * Tries Gost94KeyInfo, then GostParams, then Gost2012ParamsSpec, and returns the first whose
	 * constructor accepts p; if none does, it throws IllegalArgumentException.
	 */
	public static KeyInfoBase fromParams(XmlElement p) {
		try {
			return new Gost94KeyInfo(p);
		} catch (IllegalArgumentException iae) {
		}

		try {
			return new GostParams(p);
		} catch (IllegalArgumentException iae) {
		}

		try {
			return new Gost2012ParamsSpec(p);
		} catch (IllegalArgumentException iae) {
		}

		throw new IllegalArgumentException("" + p);
	}

	public abstract XmlElement getParams();

	public abstract GostAlgParams getKey();

}
