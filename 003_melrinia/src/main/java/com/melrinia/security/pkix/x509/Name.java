/*
 * Represents an X.500 distinguished name as a sequence of relative distinguished names (RDNs),
 * each holding attribute type-and-value entries. Instances come from the decoder, from an
 * X500Principal or a string by round-tripping the platform encoding through DECODER, or are built
 * one attribute at a time. Lookups and the attribute type list read only the first attribute of
 * each RDN. The string form is produced by re-encoding the name and letting X500Principal format
 * it.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DirectoryString;
import com.melrinia.util.BerCharString;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.primitive.ConstructedSequence;

import java.io.CharConversionException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class Name extends ConstructedSequence {

    public Name() {
        super(Name.class);
    }

    public Name(X500Principal name) throws DecodingException {
        super(Name.class);
        debug("principal = " + name);
        // The principal's DER encoding is decoded with this class's own decoder and only its RDN
        // list is kept, so this instance matches a freshly decoded name.
        Name decoded = (Name) BerUtil.decode(DECODER, name.getEncoded());
        this.elements = decoded.elements;
    }

    public Name(String name) throws CharConversionException {
        super(Name.class);
        debug("name = " + name);
        try {
            // X500Principal parses the string form. A failure to decode its encoding is reported
            // as CharConversionException, while a malformed string makes the X500Principal
            // constructor throw IllegalArgumentException.
            X500Principal principal = new X500Principal(name);
            Name decoded = (Name) BerUtil.decode(DECODER, principal.getEncoded());
            this.elements = decoded.elements;
        } catch (DecodingException ex) {
            throw new CharConversionException(ex.getMessage());
        }
    }

    Name(ASN1Sequence rdns) {
        super(Name.class);
        debug("rdns = " + rdns);
        this.elements = rdns;
    }

    public void addAttribute(AttributeTypeAndValue attrValueAssertion) {
        debug("attrValueAssertion = " + attrValueAssertion);
        RelativeDistinguishedName child = new RelativeDistinguishedName(attrValueAssertion);
        this.add(child);
    }

    public X500Principal toX500Principal() {
        return new X500Principal(BerUtil.getEncoded(this));
    }

    public void addNameAttribute(NameAttribute nameAttribute, String value) throws CharConversionException {
        PolicyOid oid = nameAttribute.getOid();
        if (oid == null) throw new IllegalArgumentException("Unsupported type");
        // Country and serial number values are built from an explicit BerCharString; the other
        // attributes pass the plain string to DirectoryString.
        if (nameAttribute == NameAttribute.C || nameAttribute == NameAttribute.SN) {
            this.addAttribute(new AttributeTypeAndValue(oid, new DirectoryString(new BerCharString(value))));
        } else {
            this.addAttribute(new AttributeTypeAndValue(oid, new DirectoryString(value)));
        }
    }

    public String getAttributeValue(NameAttribute nameAttribute) throws DecodingException {
        PolicyOid oid = nameAttribute.getOid();
        // Returns the value of the first RDN whose first attribute has the requested type, or null
        // when none matches; any further attributes in a multi-valued RDN are not examined.
        for (int i = 0; i < elements.size(); i++) {
            RelativeDistinguishedName rdn = (RelativeDistinguishedName) elements.get(i);
            AttributeTypeAndValue atav = (AttributeTypeAndValue) rdn.elementAt(0);
            if (atav.getType().equals(oid)) {
                return ((DirectoryString) atav.getValue().decodeWith(DirectoryString.EMPTY)).toString();
            }
        }
        return null;
    }

    public List getAttributeTypes() {
        List attrs = new ArrayList();
        for (int i = 0; i < elements.size(); i++) {
            RelativeDistinguishedName rdn = (RelativeDistinguishedName) elements.get(i);
            AttributeTypeAndValue atav = (AttributeTypeAndValue) rdn.elementAt(0);
            // Types with no matching NameAttribute are logged and left out, so the list can be
            // shorter than the number of RDNs.
            NameAttribute nameAttribute = NameAttribute.fromOid(atav.getType().toString());
            if (nameAttribute != null) {
                attrs.add(nameAttribute);
            } else {
                this.warn("Uknown attribute : " + atav.getType().toString());
            }
        }
        return attrs;
    }

    public String toRfc2253String() {
        return new X500Principal(this.encode()).toString();
    }

    @Override
    public String toString() {
        try {
            if (false) {
                throw (DecodingException) null;
            }
            return toRfc2253String();
        } catch (DecodingException e) {
            return "Name [rdns=" + elements + "]";
        }
    }

    public static final Decoder2 DECODER = new NameDecoder();
}
