package com.melrinia.util;

import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CertificateRequestBuilder
{

    private com.melrinia.security.pkix.x509.Name subjectName;
    private String alternativeName;
    private String directoryAttributes;

    /**
     * Raw lists that keep call order; buildRequestInfo casts each element back to Attribute or
     * Extension.
     */
    private final List attributes = new ArrayList();
    private final List extensions = new ArrayList();

    /**
     * Resolved once here. XPathConstants.NODE yields null when the template has no match, and that
     * null is what hasAlternativeName and hasDirectoryAttributes test.
     */
    private final Node subjectNode;
    private final Node alternativeNameNode;
    private final Node directoryAttributesNode;

    public CertificateRequestBuilder(Document certTemplate) throws PKIXException
    {
        XPath xpath = PKIXUtils.getXPath();
        try {
            subjectNode = (Node) xpath.evaluate("certtemplate/template/subject/name",
                    certTemplate, XPathConstants.NODE);

            alternativeNameNode = (Node) xpath.evaluate("certtemplate/template/extension[@oid='2.5.29.17']",
                    certTemplate, XPathConstants.NODE);

            directoryAttributesNode = (Node) xpath.evaluate("certtemplate/template/extension[@oid='2.5.29.9']",
                    certTemplate, XPathConstants.NODE);

        }
        catch (XPathExpressionException e) {
            // Wraps the checked XPath failure so callers only deal with PKIXException.
            throw new PKIXException(e);
        }
    }

    public void setSubjectName(com.melrinia.security.pkix.x509.Name subjectName)
    {
        this.subjectName = subjectName;
    }

    public void setAlternativeName(String alternativeName)
    {
        this.alternativeName = alternativeName;
    }

    public void setDirectoryAttributes(String directoryAttributes)
    {
        this.directoryAttributes = directoryAttributes;
    }

    public void addAttribute(Attribute attribute)
    {
        attributes.add(attribute);
    }

    public void addExtension(com.melrinia.security.pkix.x509.Extension extension)
    {
        extensions.add(extension);
    }

    public boolean hasAlternativeName()
    {
        return alternativeNameNode != null ? true : false;
    }

    public boolean hasDirectoryAttributes()
    {
        return directoryAttributesNode != null ? true : false;
    }

    public CertificationRequest createRequest(SignatureAdapter adapter)
            throws PKIXException
    {
        return new CertificationRequest(buildRequestInfo(adapter.getPublicKey()), adapter);
    }

    public CertificationRequest createRequest(AlgorithmIdentifier signatureAlgorithm,
                                              SubjectPublicKeyInfo publicKey)
            throws PKIXException
    {
        // No SignatureAdapter is used here: the request gets the given algorithm identifier and a
        // BitString made from an empty byte array.
        return new CertificationRequest(buildRequestInfo(publicKey),
                signatureAlgorithm,
                new BitString(new byte[0], 0));
    }

    private CertificationRequestInfo buildRequestInfo(SubjectPublicKeyInfo publicKey)
            throws PKIXException
    {

        if (subjectName == null) {
            throw new SignerException("Subject name not specified");
        }

        // Overwrites the field with the parsed name, so a second createRequest call parses that
        // result again rather than the value given to setSubjectName.
        subjectName = new DirectoryNameParser(subjectNode).parse(subjectName);

        CertificationRequestInfo requestInfo =
                new CertificationRequestInfo(subjectName, publicKey);

        ExtensionRequest extensionRequest =
                new ExtensionRequest(requestInfo);

        // Caller extensions enter the extension request before the two template-driven extensions
        // below.
        for (Iterator iter = this.extensions.iterator(); iter.hasNext(); ) {
            extensionRequest.addExtension((com.melrinia.security.pkix.x509.Extension) iter.next());
        }

        if (this.alternativeNameNode != null) {
            if (this.alternativeName == null) {
                throw new SignerException("Alternative name not specified");
            }

            SubjectAltNameTemplate altNameTemplate =
                    new SubjectAltNameTemplate(alternativeNameNode,
                            alternativeName);

            extensionRequest.addExtension(altNameTemplate.createExtension());
        }

        if (this.directoryAttributesNode != null) {
            if (this.directoryAttributes == null) {
                throw new SignerException("Subject directory attributes not specified");
            }

            SubjectDirectoryTemplate dirAttributeTemplate =
                    new SubjectDirectoryTemplate(directoryAttributesNode,
                            directoryAttributes);

            extensionRequest.addExtension(dirAttributeTemplate.createExtension());
        }

        Attribute extensionAttribute = null;

        // The extension attribute is attached only when toAttribute returns non-null, and it
        // always comes before the attributes added through addAttribute.
        if ((extensionAttribute = extensionRequest.toAttribute()) != null) {
            requestInfo.addAttribute(extensionRequest.toAttribute());
        }

        for (Iterator itr = attributes.iterator(); itr.hasNext(); ) {
            requestInfo.addAttribute((Attribute) itr.next());
        }

        return requestInfo;
    }
}
