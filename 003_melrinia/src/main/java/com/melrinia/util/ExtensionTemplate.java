/*
 * Builds one X.509 extension from a template node plus context, and each constructor stores a
 * different extension type in extensionFactory. These are an authority key identifier, computed
 * from a public key with a digest adapter or taken from the issuer's subject key identifier. There
 * is also authority info access from accessdescription child nodes, basic constraints from ca and
 * pathlen text, and a CRL number one past the parent's. The rest are a CRL reason and an
 * invalidity date. Each passes the node to the superclass first, and failures surface as
 * OcspException or SignerException.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.KeyIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.ext.AuthorityInfoAccess;
import com.melrinia.security.pkix.x509.ext.AuthorityKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.BasicConstraints;
import com.melrinia.security.pkix.x509.ext.CRLNumber;
import com.melrinia.security.pkix.x509.ext.CRLReason;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;
import com.melrinia.security.pkix.x509.ext.InvalidityDate;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;

import java.util.Date;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionTemplate extends ExtensionTemplate3 {
	public ExtensionTemplate(Node node, SubjectPublicKeyInfo spki, DigestAdapter adapter)
			throws OcspException, SignerException {
		super(node);
		log.debug("spki = " + spki + ", adapter = " + adapter);
		// A RuntimeException from computing the key identifier is rethrown as a checked
		// SignerException.
		try {
			final KeyIdentifier keyIdentifier = new KeyIdentifier(spki, adapter);
			// Only the key identifier is filled; the other two fields are left null.
			extensionFactory = new AuthorityKeyIdentifier(keyIdentifier, null, null);
		} catch (RuntimeException e) {
			throw new SignerException("Error generating key identifier", e);
		}
	}
	
	public ExtensionTemplate(Node node, Certificate issuer)
			throws OcspException, SignerException {
		super(node);
		log.debug("issuer = " + issuer);
		final Extension keyIdentifierExtension =
				issuer.getInfo().getExtension(SubjectKeyIdentifier.OID);
		// An issuer without a SubjectKeyIdentifier extension cannot supply the value, so
		// construction stops here.
		if (keyIdentifierExtension == null)
			throw new SignerException("Issuer does not have key identifier");
		try {
			// The cast relies on an extension under this OID decoding to a SubjectKeyIdentifier. A
			// TspException from decoding is rewrapped as SignerException.
			SubjectKeyIdentifier keyIdentifier = (SubjectKeyIdentifier)keyIdentifierExtension.decodeValue();
			extensionFactory = new AuthorityKeyIdentifier(keyIdentifier.getKeyIdentifier(), null, null);
		} catch (TspException e) {
			throw new SignerException(
					"Error decoding issuer subject key identifier extension", e);
		}
	}
	
	public ExtensionTemplate(Node node)
			throws AsnEncodingException, OcspException, SignerException {
		super(node);
		try {
			final NodeList accessNodes = (NodeList)xpath.evaluate(
					"./accessdescription", node, XPathConstants.NODESET);
			// At least one accessdescription is required. The first one creates the
			// AuthorityInfoAccess and the rest are appended in document order.
			if (accessNodes.getLength() == 0)
				throw new OcspException("No Access description specified");
			AuthorityInfoAccess accessInfo = new AuthorityInfoAccess(parseAccessDescription(accessNodes.item(0)));
			for (int i = 1; i < accessNodes.getLength(); i++)
				accessInfo.addElement(parseAccessDescription(accessNodes.item(i)));
			extensionFactory = accessInfo;
		} catch (XPathException e) {
			throw new OcspException("Error parsing extension from template", e);
		}
	}
	
	/**
	 * Reads the oid text and the generalname child of one accessdescription node and pairs them as
	 * access method and location.
	 */
	private static AccessDescription parseAccessDescription(final Node accessNode)
			throws AsnEncodingException, OcspException, SignerException {
		log.debug("accessNode = " + accessNode);
			final String oid;
			final Node locationNode;
			try {
				oid = xpath.evaluate("./oid", accessNode);
				locationNode = (Node)xpath.evaluate(
						"./generalname", accessNode,  XPathConstants.NODE);
			} catch (XPathExpressionException e) {
				throw new OcspException(e);
			}
			PolicyOid accessMethod = new PolicyOid(oid);
			GeneralName location = new GeneralNameTemplate(locationNode).getGeneralName();
			return new AccessDescription(accessMethod, location);
	}
	
	public ExtensionTemplate(Node node, BasicConstraints parentExtension)
			throws OcspException {
		super(node);
		log.debug("issuer = " + parentExtension);
		try {
			boolean ca;
			int pathLenConstraint = 0;
			// Boolean.parseBoolean yields true only for the text "true", ignoring case. A missing
			// or other ca value gives false and leaves the path length at 0.
			ca = Boolean.parseBoolean(xpath.evaluate("./ca", node));
			if (ca) {
				// Any pathlen text that is not empty must be a plain integer. Text such as " 2"
				// throws NumberFormatException, which is rethrown below as OcspException.
				String pathLenConstraintString = xpath.evaluate("./pathlen", node);
				// without an explicit path length it is derived from the parent constraint
				if (pathLenConstraintString.isEmpty()) {
					// One less than the parent's constraint, e.g. a parent with pathlen 2 gives 1;
					// a parent without a positive one (-1 is none) leaves 0.
					if (parentExtension != null && parentExtension.getPathLenConstraint() > 0)
						pathLenConstraint = parentExtension.getPathLenConstraint() - 1;
				} else
					pathLenConstraint = Integer.parseInt(pathLenConstraintString);
			}
			log.debug("ca = " + ca + ", pathLenConstraint = " + pathLenConstraint);
			extensionFactory = new BasicConstraints(ca, pathLenConstraint);
		} catch (XPathException e) {
			throw new OcspException("Error parsing template", e);
		} catch (NumberFormatException e) {
			throw new OcspException("Error parsing pathLen constraint", e);
		}
	}
	
	public ExtensionTemplate(Node node, CertificateList parent)
			throws OcspException, TspException, SignerException {
		super(node);
		log.debug("parent = " + parent);
		// Without a parent CRL, numbering starts at 0.
		if (parent == null) {
			extensionFactory = new CRLNumber(new AsnInteger(0L));
		}
		else {
			// The parent must carry CRL extensions that include a CRLNumber; otherwise
			// construction fails.
			final Extensions parentExtensions = parent.getTbsCertList().getCrlExtensions();
			if(parentExtensions == null)
				throw new SignerException("Parent CRL does not have number");
			final Extension parentNumberExtension =
					parentExtensions.findExtension(CRLNumber.oid);
			if (parentNumberExtension == null)
				throw new SignerException("Parent CRL does not have number");
			CRLNumber parentCRLNumber =
					(CRLNumber)parentNumberExtension.decodeValue();
			log.debug("parentNumber = " + parentCRLNumber.getNumber());
			// The new number is the parent's plus one; for example, parent 41 gives 42.
			AsnInteger number = new AsnInteger(
					parentCRLNumber.getNumber().add(new AsnInteger(1L)));
			extensionFactory = new CRLNumber(number);
		}
	}
	
	public ExtensionTemplate(Node node, CRLReasonKey reason)
			throws OcspException, SignerException {
		super(node);
		log.debug("reason = " + reason);
		// A null reason is rejected rather than building an empty CRLReason.
		if (reason == null)
			throw new SignerException("CRL Reason not specified");
		extensionFactory = new CRLReason(reason);
	}
	
	public ExtensionTemplate(Node node, Date invalidityDate)
			throws OcspException, SignerException {
		super(node);
		// A null date is rejected before wrapping it in a DateValue.
		if (invalidityDate == null)
			throw new SignerException("Invalidity date not specified");
		extensionFactory = new InvalidityDate(new DateValue(invalidityDate));
	}
}
