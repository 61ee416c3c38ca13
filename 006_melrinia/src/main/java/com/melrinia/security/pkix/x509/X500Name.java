package com.melrinia.security.pkix.x509;

import com.melrinia.support.DirectoryStringValue;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.ElementList;

import java.io.CharConversionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Distinguished name
 * <pre>
 * {@code
 *
 * Name ::= CHOICE {
 *   rdnSequence  RDNSequence }
 *
 * RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
 *
 * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue
 *
 * AttributeTypeAndValue ::= SEQUENCE {
 *   type    OBJECT IDENTIFIER,
 *   value   AttributeValue }
 *
 * AttributeValue ::= ANY -- DEFINED BY AttributeType
 *
 * DirectoryString ::= CHOICE {
 *       teletexString           TeletexString (SIZE (1..MAX)),
 *       printableString         PrintableString (SIZE (1..MAX)),
 *       universalString         UniversalString (SIZE (1..MAX)),
 *       utf8String              UTF8String (SIZE (1..MAX)),
 *       bmpString               BMPString (SIZE (1..MAX))
 * }
 * }
 * </pre>
 */
public class X500Name extends ElementList {

    public static final Decoder2 DECODER =
            new SequenceTemplate();

    public X500Name() {
        super(X500Name.class);
    }


    /**
     * Decodes the DER form of the principal and takes over only its RDN sequence, so this instance
     * shares the parsed RDNs and not the wrapper object.
     */
    public X500Name(X500Principal principal) throws DecodingException {
        super(X500Name.class);
        debug("principal = " + principal);
        this.elements = ((X500Name) BerUtil.decode(DECODER, principal.getEncoded())).elements;
    }


    /**
     * X500Name with given RDNs
     */
    public X500Name(Collection rdns) {
        super(X500Name.class);
        for (RelativeDistinguishedName rdn : (Collection<RelativeDistinguishedName>) rdns)
            addElement(rdn);
    }


    /**
     * The string is parsed by X500Principal, so it must be in the RFC 2253 or RFC 1779 form that
     * class accepts; an DecodingException from re-decoding becomes a CharConversionException.
     */
    public X500Name(String name) throws CharConversionException {
        super(X500Name.class);
        debug("name = " + name);
        try {
            this.elements = ((X500Name) BerUtil.decode(
                    DECODER,
                    new X500Principal(name).getEncoded())).elements;
        } catch (DecodingException ex) {
            throw new CharConversionException(ex.getMessage());
        }
    }


    /**
     * Wraps the given sequence directly, without copying it, so later changes to either are
     * visible through both.
     */
    X500Name(ASN1Sequence rdns) {
        super(X500Name.class);
        debug("rdns = " + rdns);
        this.elements = rdns;
    }


    //Modifies this instance.
    public void addAttributeValueAssertion(AttributeTypeAndValue attrValueAssertion) {
        debug("attrValueAssertion = " + attrValueAssertion);
        addElement(new RelativeDistinguishedName(attrValueAssertion));
    }

    public X500Principal toX500Principal() {
        return new X500Principal(BerUtil.getEncoded(this));
    }

    /**
     * Convinient method
     */
    public void addAttribute(NameAttribute attr, String value) throws DecodingException, CharConversionException {
        addAttributeValueAssertion(new AttributeTypeAndValue(attr.getOid(), new DirectoryStringValue(value)));
    }

    /**
     * Convinient method
     */
    public void addAttribute(String attr, String value) throws DecodingException, CharConversionException {
        addAttribute(NameAttribute.valueOf(attr), value);
    }


    /**
     * Returns the value of the first RDN whose first attribute has the given type, or null if none
     * matches. Only element 0 of each RDN is examined, so later values in a multi-valued RDN are
     * never found.
     */
    public String getAttributeValue(NameAttribute nameAttribute) throws DecodingException {
        PolicyOid attrOid = nameAttribute.getOid();

        for (int i = 0; i < this.elements.size(); ++i) {
            RelativeDistinguishedName rdn = (RelativeDistinguishedName)
                    this.elements.get(i);
            AttributeTypeAndValue attr = (AttributeTypeAndValue)
                    rdn.elementAt(0);
            if (attr.getType().equals(attrOid))
                return attr.getValue().decodeWith(DirectoryStringValue.DEFAULT_TYPE).toString();
        }

        return null;
    }


    /**
     * Returns this name as a directory-name GeneralName
     */
    public GeneralName toGeneralName() {
        return new GeneralName(GeneralNameType.DIRECTORY_NAME, this);
    }

    /**
     * Lists the known attribute types in RDN order, one per RDN and taken from its first element;
     * types with no NameAttribute are logged and skipped, so the list can be shorter than the RDN
     * count.
     */
    public List getAttributes() {
        List attrs = new ArrayList();
        for (int i = 0; i < this.elements.size(); ++i) {
            RelativeDistinguishedName rdn = (RelativeDistinguishedName)
                    this.elements.get(i);
            AttributeTypeAndValue attr = (AttributeTypeAndValue)
                    rdn.elementAt(0);
            NameAttribute nameAttribute = NameAttribute.fromOid(attr.getType().toString());
            if (nameAttribute != null)
                attrs.add(nameAttribute);
            else
                warn("Uknown attribute : " + attr.getType().toString());
        }
        return attrs;
    }


    /**
     * Formatting is delegated to X500Principal.toString over this name's encoding.
     */
    public String toRfcString() {
        return new X500Principal(encode()).toString();
    }

    @Override
    public String toString() {
        try {
            // keeps the catch below legal for the checked DecodingException
            if (false) {
                throw (DecodingException) null;
            }
            return toRfcString();
        } catch (DecodingException ex) {
            // Fallback shows the raw RDN sequence when the name cannot be formatted.
            return "Name [rdns=" + elements + "]";
        }

    }
}
