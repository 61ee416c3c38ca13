/*
 * Checks one field value against a field node of an XML template and returns the value to use. The
 * node supplies allowed choices, or a single constant from its own text, plus default, regexp and
 * required attributes read by XPath. A given value must be among the choices and match the regexp,
 * while an empty one falls back to the default. Value failures raise AsnEncodingException, and
 * template problems raise OcspException.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *         класс проверки значений полей по XML-шаблону
 */
class XmlFieldValidator {

    protected XPath xpath = PKIXUtils.getXPath();

    protected final String validateField(Node fieldNode, String value, boolean reqDefault) throws AsnEncodingException, OcspException {
        HashSet<String> choices = new HashSet<String>();
        String defaultValue = null;
        String regexp = null;
        String reqs = null;

        // get field description from the template
        try {
            NodeList choiceNodes;

            if ((choiceNodes = (NodeList) xpath.evaluate("./choice", fieldNode, XPathConstants.NODESET)).getLength() > 0) {
                for (int i = 0; i < choiceNodes.getLength(); i++)
                    choices.add(xpath.evaluate(".", choiceNodes.item(i)));
            } else {
                String constant;
                // With no choice children, the node's whole string value, if not empty, becomes
                // the only allowed constant.
                if (!(constant = xpath.evaluate(".", fieldNode)).isEmpty())
                    choices.add(constant);
            }
            // An absent attribute evaluates to an empty string, so these three values are never
            // null here.
            defaultValue = xpath.evaluate("./@default", fieldNode);
            regexp = xpath.evaluate("./@regexp", fieldNode);
            // boolean value if field specified as required
            reqs = xpath.evaluate("./@required", fieldNode);
        } catch (XPathException ex) {
            throw new OcspException("Error parsing field template", ex);
        }

        boolean required = false;

        // Without a required attribute, the field is required exactly when reqDefault is false;
        // with one, parseBoolean decides, and "false" is accepted only when reqDefault is true.
        if (reqs.isEmpty()) required = !reqDefault;
        else {
            boolean specified;
            required = (specified = Boolean.parseBoolean(reqs))? specified: false;

            // a field may be marked as not required only when reqDefault is true
            if (!required && !reqDefault)
                throw new OcspException(String.format("Element \"%s\" is not optional.", fieldNode.getNodeName()));
        }

        if (value != null && !value.isEmpty()) {
            // A given value ignores required; with no choices only the regexp is checked, and with
            // one choice a mismatch error names that constant.
            if (choices.isEmpty()) {
                checkRegexp(regexp, value);
                return value;
            }

            // check for constant
            else if (choices.contains(value)) {
                checkRegexp(regexp, value);
                return value;
            }

            // constant does not match value
            else if (choices.size() == 1)
                throw new AsnEncodingException(String.format("Constant \"%s\" does not match with value \"%s\".",
                        choices.toArray()[0], value));

            // constants alternatives does not match value
            else throw new AsnEncodingException(String.format("No choices to match with value \"%s\".", value));
        }

        // start working with default values and their regexp
        else if (defaultValue.isEmpty()) {
            // With no value and no default, a required field fails and an optional one yields
            // null.
            if (required)
                throw new AsnEncodingException(String.format("No default value specified for %s.", fieldNode.getNodeName()));
            return null; // no value and no match
        }
        // The default is checked against the regexp but not against the choices.
        checkRegexp(regexp, defaultValue);
        return defaultValue;
    }

    private static void checkRegexp(String regexp, String value) throws AsnEncodingException {
        // check for regexp
        if (!regexp.isEmpty()) {
            // An empty regexp skips the check; matches needs the whole value to fit, so \d+
            // rejects "12a".
            Pattern pattern;
            Matcher matcher;
            // The pattern is compiled on each call; an invalid expression throws
            // PatternSyntaxException.
            if (!(matcher = (pattern = Pattern.compile(regexp)).matcher(value)).matches())
                throw new AsnEncodingException(String.format("Value \"%s\" does not match with regexp \"%s\".", value, regexp));
        }
    }
}
