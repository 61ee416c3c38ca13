/*
 * A BaseAttribute built from a value with an empty second argument, which always reports itself
 * valid.
 */
package com.melrinia.util;

public class FixedValueString extends BaseAttribute {

	public FixedValueString(String value) {
		super(value, "");
	}
	@Override
	protected boolean isAlwaysValid() {
		return true;
	}
	
}
