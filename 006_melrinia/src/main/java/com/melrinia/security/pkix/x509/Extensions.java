package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.pkix.exception.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractSequence;
import com.melrinia.security.pkix.x509.ext.ExtensionBase;

import java.util.ArrayList;
import java.util.List;

public class Extensions extends AbstractSequence {
	public static final ASN1Decoder TEMPLATE = new ExtensionsTemplate();
	
	public Extensions(Extension ext) {
		super(Extensions.class);
		sequence.add(ext);
	}

	Extensions(ASN1Encoder source) {
		super(source, Extensions.class);
	}

	public Extensions(Extension ...exts) {
		super(Extensions.class);
		if(exts.length == 0) {
			throw new IllegalArgumentException("Must contain at least 1 element");
		}
		sequence = new ASN1Encoder();
		for (Extension extension : exts) {
			sequence.add(extension);
		}
	}

	public Extension getExtension(ASN1ObjectIdentifier extId) {
		for(int i=0; i < sequence.size(); i++) {
			Extension ext = (Extension) elementAt(i);
			if(ext.getExtnId().equals(extId))
				return ext;
		}
		return null;
	}

	public ExtensionBase getDecoded(ASN1ObjectIdentifier extId) {
		Extension ext = getExtension(extId);
		if(ext == null)
			return null;

		try {
			ExtensionBase extDec = ext.decodeValue(); 
			return extDec;
		} catch (Exception e) {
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
			return (Extensions) ASN1Decoder2.decode(TEMPLATE, data);
		} catch (ASN1Exception e) {
			throw new PKIXException(2, e);
		}
	}

	@Override
	public String toString() {
		return "Extensions [sequence=" + sequence + "]";
	}
	
	public static Extensions init(Extensions extensions, Extension ext) {
		if (extensions == null) {
			extensions = new Extensions(ext);
		} else {
			extensions.addElement(ext);
		}
		return extensions;
	}
	
	public static Extensions fromList(List extensions) {
		if (extensions.isEmpty()) {
			return null;
		}
		Extensions res = new Extensions((Extension) extensions.get(0));
		for (int i = 1; i < extensions.size(); i++) {
			res.addElement((ASN1Parameters) extensions.get(i));
		}
		return res;
	}	
}
