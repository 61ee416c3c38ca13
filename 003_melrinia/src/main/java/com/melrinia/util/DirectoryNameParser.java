package com.melrinia.util;

import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;

import java.io.CharConversionException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks a directory name against a "name" template node. Each child element is one attribute
 * (its upper-cased element name is a NameAttribute constant); its text, choice children, default,
 * regexp and required attributes are checked by validateField.
 */
final class DirectoryNameParser extends XmlFieldValidator {
    private final Node template;

    public DirectoryNameParser(Node template) {
        this.template = template;
    }

    /**
     * The result holds the template's attributes in template order, with the values taken from
     * the given name (or the template's defaults); attributes the template does not name are
     * dropped.
     */
    public Name parse(Name actual) throws AsnEncodingException, OcspException, SignerException {
        try {
            NodeList fields = (NodeList) xpath.evaluate("./*", template, XPathConstants.NODESET);
            Name result = new Name();
            for (int i = 0; i < fields.getLength(); i++) {
                Node field = fields.item(i);
                NameAttribute type = NameAttribute.valueOf(field.getNodeName().toUpperCase());
                String value = validateField(field, actual == null ? null : actual.getAttributeValue(type), true);
                if (value != null)
                    result.addNameAttribute(type, value);
            }
            return result;
        } catch (XPathExpressionException e) {
            throw new OcspException("Error reading name template", e);
        } catch (DecodingException e) {
            throw new SignerException("Error reading name", e);
        } catch (CharConversionException e) {
            throw new SignerException("Error creating name", e);
        }
    }
}
