package com.melrinia.security;

import com.melrinia.ui.JsonTree;

abstract class KeyInfoBase {
	protected JsonTree params;
	protected GostAlgParams key;

	protected KeyInfoBase(GostAlgParams key) {
		this.key = key;
	}

	protected KeyInfoBase(JsonTree params) {
		if (!"algorithm".equalsIgnoreCase(params.getName())) {
			throw new IllegalArgumentException("" + params);
		}
		this.params = params;
	}

	public static KeyInfoBase fromParams(JsonTree p) {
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

	public abstract JsonTree getParams();

	public abstract GostAlgParams getKey();

}
