/*
 * Holds its elements in the inherited ElementList storage, shares one static decoder instance for
 * reading it, and prints the inherited set field in toString.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.ElementList;

public class AlgorithmIdentifierSet extends ElementList {
	public AlgorithmIdentifierSet() {
		super(AlgorithmIdentifierSet.class);
	}

	public static final Decoder2 decoder = new AlgorithmIdentifierSetDecoder();

	@Override
	public String toString() {
		return new StringBuilder().append("AlgorithmIdentifiers [set=").append(
				set).append("]").toString();
	}

}
