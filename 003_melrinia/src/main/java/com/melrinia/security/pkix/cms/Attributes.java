/*
 * Holds a built or decoded collection of Attribute elements on top of SequenceBase. TEMPLATE is
 * the decoder that turns encoded input into instances through the package-private constructor.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.SequenceBase;

/** Collection of attributes implemented as SET OF Attribute. */
public class Attributes extends SequenceBase{
	public static final Decoder2 TEMPLATE=new AttributesTemplate();

	public Attributes(){
		super(Attributes.class);
	}

	Attributes(TaggedValueSet set){
		super(set,Attributes.class);
	}
	
	@Override
	public String toString(){
		return new StringBuilder("Attributes [set=").append(elements).
			append("]").toString();
	}
}
