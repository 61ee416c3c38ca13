/*
 * Holds a SEQUENCE of Extension elements, with lookup by OID and decoding of each element's value.
 * The removeAt and clear overrides prevent the sequence from going from one element to none.
 * decodeExtension logs a failed decode and returns null, while decodeExtensions lets TspException
 * propagate. addExtension creates a new instance from null or appends to an existing one.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.primitive.ConstructedSequence;
import com.melrinia.security.pkix.x509.ext.AbstractExtension;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;

import java.util.ArrayList;
import java.util.List;

public class Extensions extends ConstructedSequence {

    /**
     * Java prefers this fixed-arity constructor over the varargs one when a single Extension is
     * passed.
     */
    public Extensions(Extension initial) {
        super(Extensions.class);
        
        debug("initial = " + initial);
        
        elements.add(initial);
    }

    Extensions(ASN1Sequence sequence) {
        super(sequence, Extensions.class);
    }

    /**
     * An empty argument list is rejected before any element is stored. Each extension is then
     * added in argument order.
     */
    public Extensions(Extension... initial) {
        super(Extensions.class);
        
        if (initial.length == 0) {
            throw new IllegalArgumentException("Must contain at least 1 element");
        }
        
        elements = new ASN1Sequence();

        for (Extension extension : initial) {
            elements.add(extension);
        }
    }

    /**
     * Scans linearly and returns the first element whose extnId equals the OID, so with duplicate
     * OIDs the later ones are never returned. Returns null when nothing matches.
     */
    public Extension findExtension(PolicyOid oid) {
        debug("oid = " + oid);
        
        for (int i = 0; i < elements.size(); i++) {
            Extension ext = (Extension) get(i);
            if (ext.getExtnId().equals(oid)) {
                return ext;
            }
        }
        return null;
    }

    /**
     * Returns null in two cases: when no extension has the OID, and when decodeValue throws. In
     * the second case the error is logged with the OID.
     */
    public AbstractExtension decodeExtension(PolicyOid oid) {
        debug("oid = " + oid);
        
        Extension extension = findExtension(oid);
        if (extension == null) {
            return null;
        }
        try {
            return extension.decodeValue();
        }
        catch (Exception e) {
            error("DECODE_EXT_ERROR = " + oid, e);
        }
        return null;
    }

    @Override
    public void removeAt(int index) {
        // The check is on the current size and not on the index, so removal is refused whenever
        // one element remains.
        if (elements.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }
        
        super.removeAt(index);
    }

    @Override
    public void clear() {
        // Always throws, because clearing would leave zero elements.
        throw new IllegalStateException("Must contain at least 1 element");
    }

    /**
     * Decodes every element in sequence order, with no per-element catch, so the first failure
     * aborts the whole list.
     */
    public List decodeExtensions() throws TspException {
        List list = new ArrayList();

        for (int i = 0; i < elements.size(); i++) {
            list.add(((Extension) get(i)).decodeValue());
        }
        
        return list;
    }

    public static final Decoder2 TEMPLATE = new ExtensionsDecoder();
    
    /**
     * Decodes the bytes into an instance of this class.
     * 
     * @param bytes the bytes to decode
     * @return the decoded instance
     * @throws PKIXException if decoding fails
     */
    public static Extensions getInstance(byte[] bytes) throws PKIXException {
        try {
            return (Extensions) BerUtil.decode(TEMPLATE, bytes);
        }
        catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public String toString() {
        return "Extensions [sequence=" + elements + "]";
    }

    /**
     * Example: with null the result is a new one-element Extensions. Otherwise the extension is
     * appended and the same instance is returned.
     */
    public static Extensions addExtension(Extensions existing, Extension extension) {
        if (existing == null) {
            return new Extensions(extension);
        }
        else {
            existing.add(extension);
            return existing;
        }
    }
}
