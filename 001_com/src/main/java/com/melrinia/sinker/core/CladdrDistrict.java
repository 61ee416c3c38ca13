/*
 * Subtype of CladdrObject that passes its five constructor arguments through unchanged.
 */
package com.melrinia.sinker.core;

public class CladdrDistrict extends CladdrObject {

	public CladdrDistrict() {
	}

	public CladdrDistrict(long code, int type, String name, String index, byte childs) {
		super(code, type, name, index, childs);
	}
}
