package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ASN1Utils;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.ElementList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Attribute set that keeps at least one element once built through the public constructors;
 * removal is blocked when only one is left.
 */
public class AttributeSet2 extends ElementList<Attribute> {
	/* Parsers */
	public static final Decoder2 decoder = new AttributeDecoder();
	
	/**
	 * Constructs instance of {@code AttributeSet2} with given attributes.
	 * @param attributes attributes to be added to the set (must not be
	 *  {@code null} or empty).
	 */
	public AttributeSet2(List<Attribute> attributes) {
		super(AttributeSet2.class);
		// An empty or null list fails here instead of yielding an empty set.
		if (attributes == null || attributes.isEmpty()) {
			throw new IllegalArgumentException("SetOfAttribute can not be empty");
		}
		for (int i=0; i<attributes.size(); i++) {
			this.add(attributes.get(i));
		}
	}
	
	/**
	 * Constructs instance of {@code AttributeSet2} with single attribute.
	 * @param attribute attribute to be added to the set.
	 */
	public AttributeSet2(Attribute attribute) {
		// The attribute itself is not checked for null here.
		super(AttributeSet2.class);
		this.add(attribute);
	}
	
	/**
	 * The parsed-set constructor skips the non-empty check and trusts whatever was decoded.
	 */
	AttributeSet2(TaggedValueSet asn1Elements) {
		super(asn1Elements, AttributeSet2.class);
	}
	
	public static AttributeSet2 decode(byte[] encoded) throws PKIXException {
		try {
			return (AttributeSet2 )ASN1Utils.decode(decoder, encoded);
		} catch (DecodingException ex) {
			throw new PKIXException(2, ex);
		}
	}
	
	public void addAttribute(Attribute attribute) {
		this.add(attribute);
	}
	
	/**
	 * Walks the other set until getAttributeAt returns null, meaning the index went past the end.
	 * A null null element would stop the copy early.
	 */
	public void addAll(AttributeSet2 set) {
		if (set == null) return;
		int i = 0; 
		while (set.getAttributeAt(i) != null) {
			addElement(set.getAttributeAt(i));
			i++;
		}
	}
	
	@Override
	public void removeElementAt(int index) {
		// Refuses to take away the last element, which keeps the set non-empty.
		if (elements.size() == 1) {
			throw new IllegalStateException("Must contain at least 1 element");
		}
		elements.removeAt(index);
	}
	
	@Override
	public void removeAllElements() {
		// Clearing everything would always leave it empty, so this always throws.
		throw new IllegalStateException("Must contain at least 1 element");
	}
	
	/**
	 * Retrieves attribute with given OID.
	 * @param oid OID associated with desired attribute.
	 * @return desired attribute or {@code null} if no attribute is bound to
	 *  given OID within this set.
	 */
	public Attribute getAttribute(PolicyOid oid) {
		Attribute result = null;
		for (int i=0; i<this.size(); i++) {
			Attribute attr = elementAt(i);
			// Returns the first match only; later attributes with the same OID are ignored.
			if (attr.getType().equals(oid)) {
				result = attr;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns null instead of throwing when the index is out of range.
	 */
	public Attribute getAttributeAt(int index) {
		Attribute result = null;
		try {
			result = this.get(index);
		} catch (IndexOutOfBoundsException ex) {
			//index gone beyond list 
		}
		return result;
	}
	
	
	public void encodeTo(Asn1Tag tag, OutputStream out) throws IOException {
		elements.encodeTo(tag, out);
	}
}
