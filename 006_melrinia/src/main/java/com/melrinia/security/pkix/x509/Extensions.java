/*
 * Holds a certificate's extensions as an ASN.1 SEQUENCE of Extension entries and finds them by
 * OID, either as the raw Extension or decoded into an ExtensionBase. The constructors and the
 * removal overrides keep the sequence from being emptied: empty varargs throw, and removing the
 * last element or all elements throws. fromList returns null rather than an empty object.
 * Certificate reads key identifiers through getDecoded(oid), where a decoding failure is logged
 * and returned as null.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractSequence;
import com.melrinia.security.pkix.x509.ext.ExtensionBase;

import java.util.ArrayList;
import java.util.List;

public class Extensions extends AbstractSequence {
	/**
	 * Decoder used by getInstance to build an Extensions object from BER bytes.
	 */
	public static final Decoder2 TEMPLATE = new ExtensionsTemplate();
	
	public Extensions(Extension ext) {
		super(Extensions.class);
		// Adds to the sequence the superclass set up, so the object starts with one element.
		sequence.add(ext);
	}

	Extensions(ASN1Sequence source) {
		super(source, Extensions.class);
	}

	public Extensions(Extension ...exts) {
		super(Extensions.class);
		if(exts.length == 0) {
			throw new IllegalArgumentException("Must contain at least 1 element");
		}
		// Replaces the superclass's sequence with a fresh one before adding the varargs.
		sequence = new ASN1Sequence();
		for (Extension extension : exts) {
			sequence.add(extension);
		}
	}

	public Extension getExtension(PolicyOid extId) {
		// Linear scan in which the first matching OID wins; a later duplicate is never returned.
		for(int i=0; i < sequence.size(); i++) {
			Extension ext = (Extension) elementAt(i);
			if(ext.getExtnId().equals(extId))
				return ext;
		}
		return null;
	}

	public ExtensionBase getDecoded(PolicyOid extId) {
		Extension ext = getExtension(extId);
		if(ext == null)
			return null;

		try {
			ExtensionBase extDec = ext.decodeValue(); 
			return extDec;
		} catch (Exception e) {
			// Failures are logged and turned into null, so callers cannot tell a malformed
			// extension from a missing one.
			error("DECODE_EXT_ERROR = " + extId, e);
		}
		return null;
	}

	@Override
	public void removeElementAt(int index) {
		if(sequence.size() == 1) {
			throw new IllegalStateException("Must contain at least 1 element");
		}
		super.removeElementAt(index);
	}

	@Override
	public void removeAllElements() {
		throw new IllegalStateException("Must contain at least 1 element");
	}

	/**
	 * Unlike getDecoded(oid), this stops and throws at the first extension that fails to decode.
	 */
	public List getDecoded() throws DecodingException {
		List res = new ArrayList();
		for(int i=0; i < sequence.size(); i++) {
			Extension ext = (Extension) elementAt(i);
			res.add(ext.decodeValue());
		}
		return res;
	}

	public static Extensions getInstance(byte[] data) throws PKIXException {
		try {
			return (Extensions) BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			throw new PKIXException(2, e);
		}
	}

	@Override
	public String toString() {
		return "Extensions [sequence=" + sequence + "]";
	}
	
	/**
	 * With null input it creates a new one-element object; otherwise it appends to and returns the
	 * same object, so callers can accumulate starting from null.
	 */
	public static Extensions init(Extensions extensions, Extension ext) {
		if (extensions == null) {
			extensions = new Extensions(ext);
		} else {
			extensions.add(ext);
		}
		return extensions;
	}
	
	public static Extensions fromList(List extensions) {
		if (extensions.isEmpty()) {
			return null;
		}
		// The first entry goes through the single-extension constructor, so the object is never
		// empty before the remaining entries are added.
		Extensions res = new Extensions((Extension) extensions.get(0));
		for (int i = 1; i < extensions.size(); i++) {
			res.add((TaggedEncodable) extensions.get(i));
		}
		return res;
	}	
}
