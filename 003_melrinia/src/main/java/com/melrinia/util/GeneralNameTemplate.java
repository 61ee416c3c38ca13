/*
 * Builds one GeneralName from an XML element named generalname, whose first element child picks
 * the name kind (othername, rfc822name, dnsname, name, uri, ipadress, registeredid). One
 * constructor takes the values straight from the template text. Another parses an input type
 * string and passes it through the template's field rules. The third takes an existing GeneralName
 * and passes its value through those same rules. Each constructor path that returns normally
 * stores its result in the generalName field, which getGeneralName returns. Checks go through
 * validateField and the xpath object inherited from XmlFieldValidator.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.OtherName;

import java.io.CharConversionException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances are built once by a constructor and then only read, since no method other than the
 * constructors and their private helpers assigns the result.
 */
final class GeneralNameTemplate extends XmlFieldValidator {
    /**
     * Set by exactly one branch of whichever constructor ran, either directly or through one of
     * the private read/set helpers.
     */
    private GeneralName generalName;

    /**
     * Template-only mode: the name value is the element's own text, and no validateField check is
     * applied to it.
     */
    public GeneralNameTemplate(Node node) throws AsnEncodingException, OcspException, SignerException {
        try {
            if (!"generalname".equals(node.getNodeName()))
                throw new OcspException("Not GeneralName node");

            // Only the first element child is looked at, and its node name alone selects the
            // branch below.
            Node child = (Node) xpath.evaluate("./*", node, XPathConstants.NODE);
            String nodename = child.getNodeName();

            if ("othername".equals(nodename)) {
                readOtherName(child);
            } else if ("othername".equals(nodename)) {
                readOtherName(child);
            } else if ("rfc822name".equals(nodename)) {
                // Evaluating "." as a string yields the text content of the child, so nested
                // markup is flattened into one string.
                String name = xpath.evaluate(".", child);
                generalName = new GeneralName(GeneralNameType.RFC822_NAME, new BinaryDocument(name));
            } else if ("dnsname".equals(nodename)) {
                String name = xpath.evaluate(".", child);
                generalName = new GeneralName(GeneralNameType.DNS_NAME, new BinaryDocument(name));
            } else if ("name".equals(nodename)) {
                readDirectoryName(child);
            } else if ("uri".equals(nodename)) {
                String name = xpath.evaluate(".", child);
                try {
                    generalName = new GeneralName(GeneralNameType.UNIFORM_RES_ID, new BinaryDocument(name));
                } catch (CharConversionException e) {
                    throw new SignerException("Error parsing ", e);
                }
            } else if ("ipadress".equals(nodename)) {
                String name = xpath.evaluate(".", child);
                // The IP text is handed unchanged to GeneralName.parseIpAddress, which builds the
                // name object itself.
                generalName = GeneralName.parseIpAddress(name);
            } else if ("registeredid".equals(nodename)) {
                String name = xpath.evaluate(".", child);
                // The registeredid text must be an OID string that PolicyOid accepts.
                generalName = new GeneralName(GeneralNameType.REGISTERED_ID, new PolicyOid(name));
            } else if ("edipartyname".equals(nodename)) {
                throw new IllegalStateException("Unsupported type");
            } else if ("x400adress".equals(nodename)) {
                throw new IllegalStateException("Unsupported type");
            } else {
                throw new OcspException(String.format("Unsupported type %s of GeneralName", nodename));
            }
        } catch (XPathException e) {
            throw new OcspException("Error reading GeneralName template", e);
        } catch (CharConversionException e) {
            throw new OcspException("Error encoding template data", e);
        }
    }

    /**
     * Input mode: type carries the requested value, and each branch checks it against the template
     * through validateField before building the name.
     */
    public GeneralNameTemplate(Node node, String type) throws AsnEncodingException, OcspException, SignerException {
        String[] substr;

        {
            // Every '{' and '}' is removed wherever it appears, so "{a b}" becomes "a b" before
            // any splitting.
            type = type.replaceAll("[\\{\\}]", "");
        }

        if (!"generalname".equals(node.getNodeName())) {
            throw new OcspException("Not GeneralName node");
        }

        Node child;
        {
            try {
                // XPathExpressionException is the only checked exception here, so this lookup gets
                // its own try block, unlike the first constructor.
                child = (Node) xpath.evaluate("./*", node, XPathConstants.NODE);
            } catch (XPathExpressionException e) {
                throw new OcspException("Error reading GeneralName template", e);
            }
        }
        String nodename = child.getNodeName();

        if ("othername".equals(nodename)) {
            try {
                // The othername input has the form "oid=value"; split without a limit means
                // "1.2=a=b" yields "a" as the value, and input without '=' fails when substr[1] is
                // read.
                substr = type.split("=");
                Node n1 = (Node) xpath.evaluate("./oid", child, XPathConstants.NODE);
                Node n2 = (Node) xpath.evaluate("./value", child, XPathConstants.NODE);

                // The string that validateField returns is what gets encoded, not the raw input
                // part.
                String nameValue = validateField(n1, substr[0], false);
                String valueValue = validateField(n2, substr[1], false);
                PolicyOid oid = new PolicyOid(nameValue);
                Utf8String value = new Utf8String(valueValue);
                // The OtherName value is the UTF8String's encoded bytes wrapped as an Asn1Value.
                OtherName otherName = new OtherName(oid, new Asn1Value(value.encode()));
                generalName = new GeneralName(GeneralNameType.OTHER_NAME, otherName);
            } catch (XPathException e) {
                throw new OcspException("Error persing OtherName template", e);
            } catch (CharConversionException e) {
                throw new SignerException("Error creating OtherName", e);
            } catch (DecodingException ii) {
                throw new SignerException("Error creating OtherName", ii);
            }

        } else if ("rfc822name".equals(nodename)) {
            try {
                // The limit of 2 keeps every later space in the value: "x y z" splits into "x" and
                // "y z". Input with no space has no substr[1].
                substr = type.split(" ", 2);
                // проверка на совпадение типа
                GeneralNameType predicted = GeneralNameType.RFC822_NAME;
                // Only the input token is uppercased; it must equal the type's toString exactly.
                if (!predicted.toString().equals(substr[0].toUpperCase())) {
                    throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                            , predicted, substr[0].toUpperCase()));
                }

                // The child element itself is the validation node for the value part.
                String name = validateField(child, substr[1], false);
                generalName = new GeneralName(predicted, new BinaryDocument(name));

            } catch (CharConversionException e) {
                throw new SignerException("Error creating RFC822Name", e);
            }

        } else if ("dnsname".equals(nodename)) {
            try {
                substr = type.split(" ", 2);
                // проверка на совпадение типа
                GeneralNameType predicted = GeneralNameType.DNS_NAME;
                if (!predicted.toString().equals(substr[0].toUpperCase())) {
                    throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                            , predicted, substr[0].toUpperCase()));
                }
                String name = validateField(child, substr[1], false);
                generalName = new GeneralName(predicted, new BinaryDocument(name));

            } catch (CharConversionException e) {
                throw new SignerException("Error creating DNSName", e);
            }

        } else if ("name".equals(nodename)) {
            try {
                // For directory names the whole brace-stripped string is parsed by Name, with no
                // type prefix expected.
                Name inputName = new Name(type);

                // The parsed name is merged with the template's attribute rules by
                // setDirectoryName.
                setDirectoryName(child, inputName);
            } catch (CharConversionException e) {
                throw new SignerException("Error parsing SubjectName", e);
            }
        } else if ("uri".equals(nodename)) {
            // This check is outside any try block, so a mismatch is thrown directly as
            // AsnEncodingException.
            substr = type.split(" ", 2);
            // проверка на совпадение типа
            GeneralNameType predicted = GeneralNameType.UNIFORM_RES_ID;
            if (!predicted.toString().equals(substr[0].toUpperCase())) {
                throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                        , predicted, substr[0].toUpperCase()));
            }
            String name = validateField(child, substr[1], false);
            try {
                generalName = new GeneralName(predicted, new BinaryDocument(name));
            } catch (CharConversionException e) {
                throw new SignerException("Error parsing ", e);
            }
        } else if ("ipadress".equals(nodename)) {
            substr = type.split(" ", 2);
            // проверка на совпадение типа
            GeneralNameType predicted = GeneralNameType.IP_ADDRESS;
            if (!predicted.toString().equals(substr[0].toUpperCase())) {
                throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                        , predicted, substr[0].toUpperCase()));
            }

            // The validated text overwrites substr[1] and is then parsed as an IP address.
            substr[1] = validateField(child, substr[1], false);
            generalName = GeneralName.parseIpAddress(substr[1]);
        } else if ("registeredid".equals(nodename)) {
            // Unlike the other branches, registeredid passes the whole string, with no type token
            // stripped or checked.
            setRegisteredId(child, type);
        } else if ("edipartyname".equals(nodename)) {
            throw new IllegalStateException("Unsupported type");
        } else if ("x400adress".equals(nodename)) {
            throw new IllegalStateException("Unsupported type");
        } else {
            throw new OcspException(String.format("Unsupported type %s of GeneralName", nodename));
        }
    }

    /**
     * Copy mode: values come from san and pass through the same template checks, so the result is
     * a new GeneralName, not san itself.
     */
    public GeneralNameTemplate(Node node, GeneralName san) throws AsnEncodingException, OcspException, SignerException {
        if (!"generalname".equals(node.getNodeName())) {
            throw new OcspException("Not GeneralName node");
        }

        Node child;
        {
            try {
                child = (Node) xpath.evaluate("./*", node, XPathConstants.NODE);
            } catch (XPathExpressionException e) {
                throw new OcspException("Reading general name template error", e);
            }
        }
        String nodename = child.getNodeName();

        if ("othername".equals(nodename)) {
            try {
                // The othername branch does no type check; it casts san's inner value, so a san of
                // another kind fails with ClassCastException.
                OtherName source = (OtherName) san.getInner();
                String nameValue = source.getTypeId().toString();
                // The stored value is decoded as UTF8String so it can be validated as plain text
                // and then re-encoded below.
                String valueValue = ((Utf8String) source.getValue().decodeWith(Utf8String.DECODER)).toString();
                Node n1 = (Node) xpath.evaluate("./oid", child, XPathConstants.NODE);
                Node n2 = (Node) xpath.evaluate("./value", child, XPathConstants.NODE);

                nameValue = validateField(n1, nameValue, false);
                valueValue = validateField(n2, valueValue, false);
                PolicyOid oid = new PolicyOid(nameValue);
                Utf8String value = new Utf8String(valueValue);
                OtherName otherName = new OtherName(oid, new Asn1Value(value.encode()));
                generalName = new GeneralName(GeneralNameType.OTHER_NAME, otherName);
            } catch (XPathException e) {
                throw new OcspException("Reading other name template error", e);
            } catch (CharConversionException e) {
                throw new SignerException("Generating other name error", e);
            } catch (DecodingException ii) {
                throw new SignerException("Generating other name error", ii);
            }

        } else if ("rfc822name".equals(nodename)) {
            try {
                // проверка на совпадение типа
                GeneralNameType predicted = GeneralNameType.RFC822_NAME;
                // Here the type check compares enum values from san.getType() instead of parsing a
                // token as the string-input constructor does.
                if (!predicted.equals(san.getType())) {
                    throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                            , predicted, san.getType()));
                }
                // The inner BinaryDocument's string form is the value that is validated.
                String actual = ((BinaryDocument) san.getInner()).toString();
                actual = validateField(child, actual, false);
                generalName = new GeneralName(predicted, new BinaryDocument(actual));

            } catch (CharConversionException e) {
                throw new SignerException("Generating general name error", e);
            }

        } else if ("dnsname".equals(nodename)) {
            try {
                // проверка на совпадение типа
                GeneralNameType predicted = GeneralNameType.DNS_NAME;
                if (!predicted.equals(san.getType())) {
                    throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                            , predicted, san.getType()));
                }
                String actual = ((BinaryDocument) san.getInner()).toString();
                actual = validateField(child, actual, false);
                generalName = new GeneralName(GeneralNameType.DNS_NAME, new BinaryDocument(actual));

            } catch (CharConversionException e) {
                throw new SignerException("DNS name generate error", e);
            }

        } else if ("name".equals(nodename)) {
            // проверка на совпадение типа
            GeneralNameType predicted = GeneralNameType.DIRECTORY_NAME;
            if (!predicted.equals(san.getType())) {
                throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                        , predicted, san.getType()));
            }

            // The cast is reached only after the type check above, so san must already hold a
            // directory name.
            Name actual = (Name) san.getInner();
            setDirectoryName(child, actual);
        } else if ("uri".equals(nodename)) {
            try {
                // проверка на совпадение типа
                GeneralNameType predicted = GeneralNameType.UNIFORM_RES_ID;
                if (!predicted.equals(san.getType())) {
                    throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                            , predicted, san.getType()));
                }

                String name = ((BinaryDocument) san.getInner()).toString();
                name = validateField(child, name, false);
                generalName = new GeneralName(predicted, new BinaryDocument(name));
            } catch (CharConversionException e) {
                throw new SignerException("Error creating URIName", e);
            }
        } else if ("ipadress".equals(nodename)) {
            // проверка на совпадение типа
            GeneralNameType predicted = GeneralNameType.IP_ADDRESS;
            if (!predicted.equals(san.getType())) {
                throw new AsnEncodingException(String.format("Incompatible name type. Expected %s, actual %s."
                        , predicted, san.getType()));
            }
            // The IP text is taken from san.toString(), not from the inner value, and that string
            // must parse back through parseIpAddress after validation.
            String ip = san.toString();
            ip = validateField(child, ip, false);
            generalName = GeneralName.parseIpAddress(ip);

        } else if ("registeredid".equals(nodename)) {
            // No type check is done here; the cast to PolicyOid fails for any other inner value.
            setRegisteredId(child, ((PolicyOid) san.getInner()).toString());

        } else if ("edipartyname".equals(nodename)) {
            throw new IllegalStateException("Unsupported type");
        } else if ("x400adress".equals(nodename)) {
            throw new IllegalStateException("Unsupported type");
        } else {
            throw new OcspException(String.format("Unsupported type %s of GeneralName", nodename));
        }
    }

    /**
     * Returns whatever the constructor built.
     */
    public final GeneralName getGeneralName() {
        return generalName;
    }

    /**
     * Reads the oid and value child texts. An XPath failure becomes OcspException, and an encoding
     * failure becomes SignerException.
     */
    private void readOtherName(Node node) throws OcspException, SignerException {
        try {
            PolicyOid oid = new PolicyOid(xpath.evaluate("./oid", node));
            Utf8String value = new Utf8String(xpath.evaluate("./value", node));
            OtherName otherName = new OtherName(oid, new Asn1Value(value.encode()));

            generalName = new GeneralName(GeneralNameType.OTHER_NAME, otherName);
        } catch (XPathException e) {
            throw new OcspException("Error reading template", e);
        } catch (DecodingException ii) {
            throw new SignerException("Error generating other name", ii);
        } catch (CharConversionException e) {
            throw new SignerException("Error converting chars", e);
        }
    }

    /**
     * Each child element becomes one attribute, in document order. Its tag, uppercased, must name
     * a NameAttribute constant: <cn>Example</cn> adds "CN" = "Example".
     */
    private void readDirectoryName(Node child) throws CharConversionException, XPathExpressionException {
        NodeList attrList = (NodeList) xpath.evaluate("./*", child, XPathConstants.NODESET);
        Name subj = new Name();

        for (int i = 0; i < attrList.getLength(); i++) {
            String field = xpath.evaluate(".", attrList.item(i));
            subj.addNameAttribute(NameAttribute.valueOf(attrList.item(i).getNodeName().toUpperCase()), field);
        }
        generalName = new GeneralName(GeneralNameType.DIRECTORY_NAME, subj);
    }

    /**
     * DirectoryNameParser reads the rules from the template node and returns the name that is
     * stored.
     */
    private void setDirectoryName(Node node, Name actual) throws AsnEncodingException, OcspException, SignerException {
        DirectoryNameParser dnParser = new DirectoryNameParser(node);

        actual = dnParser.parse(actual);

        // получаем окончательное имя
        generalName = new GeneralName(GeneralNameType.DIRECTORY_NAME, actual);
    }

    /**
     * The validated string, not the input, is parsed as the OID.
     */
    private void setRegisteredId(Node node, String type) throws AsnEncodingException, OcspException {
        type = validateField(node, type, false);

        PolicyOid oid = new PolicyOid(type);
        generalName = new GeneralName(GeneralNameType.REGISTERED_ID, oid);
    }
}
