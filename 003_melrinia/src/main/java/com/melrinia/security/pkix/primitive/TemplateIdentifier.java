package com.melrinia.security.pkix.primitive;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Utf8String;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Template identifier is presented by the template name, digest algorithm
 * identifier and the digest of the template.
 * 
 */
public class TemplateIdentifier extends PrimitiveBase {
    /**
     * This OID recognizes the {@link TemplateIdentifier} as attribute.
     */
    public static final PolicyOid OID =
            new PolicyOid("1.3.6.1.4.1.41892.1.2.1.1");

    /**
     * Required field; null is rejected by the constructor and by the setter.
     */
    private Utf8String templateName;
    /**
     * The constructor does not check this field for null, but setDigestAlgorithm does.
     */
    private AlgorithmIdentifier digestAlgorithm;
    /**
     * Required field; null is rejected by the constructor and by the setter.
     */
    private OctetStringValue templateDigest;
    
    /**
     * Creates a new instance of {@link TemplateIdentifier}
     * @param templateName  the name of the template.
     * @param digestAlgorithm the digest algorithm is to be used for 
     * computing the template digest.
     * @param templateDigest  the digest of the named template.
     */
    public TemplateIdentifier(Utf8String templateName,
            AlgorithmIdentifier digestAlgorithm,
            OctetStringValue templateDigest) {
        super(TemplateIdentifier.class);
        debug("templateName = " + templateName
                + ", digestAlgorithm = " + digestAlgorithm
                + ", templateDigest = " + templateDigest);
        // digestAlgorithm is left out of this check, so a null algorithm passes here.
        PKIXUtils.verifyNotNull(templateName, templateDigest);
        
        this.templateName = templateName;
        this.digestAlgorithm = digestAlgorithm;
        this.templateDigest = templateDigest;
    }

    /**
     * Creates a new instance of {@link TemplateIdentifier} based on 
     * specified digest adapter.
     * @param templateName  the name of the template.
     * @param encoding  the template encoding.
     * @param adapter  the {@link DigestAdapter}.
     */
    public TemplateIdentifier(Utf8String templateName, byte [] encoding,
            DigestAdapter adapter) {
        // The digest is computed over the encoding with the adapter's own algorithm, so the stored
        // algorithm and digest always match at construction. Changing either one later through a
        // setter can break this match.
        this(templateName, adapter.getDigestAlgorithm(),
                new OctetStringValue(adapter.digest(encoding)));
    }

    /**
     * Gets the template ID.
     * @return  the template ID.
     */
    public Utf8String getTemplateName() {
        return templateName;
    }

    /**
     * Sets the template ID.
     * @param templateName  the template ID.
     */
    public void setTemplateName(Utf8String templateName) {
        debug("templateName = " + templateName);
        PKIXUtils.verifyNotNull(templateName);
        
        this.templateName = templateName;
    }

    /**
     * Gets the digest algorithm.
     * @return  the digest algorithm.
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Sets the digest algorithm.
     * @param digestAlgorithm  the digest algorithm.
     */
    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
        debug("digestAlgorithm = " + digestAlgorithm);
        PKIXUtils.verifyNotNull(digestAlgorithm);

        this.digestAlgorithm = digestAlgorithm;
    }
    
    /**
     * Gets the template hash value.
     * @return the template hash.
     */
    public OctetStringValue getTemplateDigest() {
        return templateDigest;
    }

    /**
     * Creates attribute wrap of the template ID object.
     * @return the attribute.
     * @throws PKIXException if the attribute value can not be encoded.
     */
    public Attribute toAttribute() throws PKIXException {
        // The attribute holds this object's encoded bytes under OID. Setter changes made after
        // this call are not reflected in the returned attribute.
        return new Attribute(OID, this);
    }
    
    /**
     * Sets the template hash value.
     * @param templateDigest the template hash.
     */
    public void setTemplateDigest(OctetStringValue templateDigest) {
        debug("templateDigest = " + templateDigest);
        PKIXUtils.verifyNotNull(templateDigest);
        
        this.templateDigest = templateDigest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        // The element order is name, algorithm, digest. The decoder reads by the same positions.
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(templateName);
        seq.add(digestAlgorithm);
        seq.add(templateDigest);
        seq.encode(tag, out);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TemplateIdentifier [templateName=")
                .append(templateName)
                .append(", digestAlgorithm=")
                .append(digestAlgorithm)
                .append(", templateDigest=")
                .append(templateDigest)
                .append("]");
        return b.toString();
    }    

    /**
     * The template ID decoder.
     */
    public static final Decoder2 TEMPLATE = new KeyAgreementParamsParser();
    
}
