/*
 * Static helpers for parsed certificates. One loads a certificate file and accepts it only if it
 * passes a chain of format checks. Others return the subject key identifier as hex, or a subject
 * directory attribute as text. The last adds an attribute to a name. When the data is absent, the
 * readers return an empty string instead of null, so callers can compare results without null
 * checks.
 */
package com.melrinia.util.security;

import com.melrinia.util.BerCharString;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.SubjectDirectoryAttributes;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.CharConversionException;
import java.io.File;

import javax.xml.bind.DatatypeConverter;

public class CertificateUtils {
	
    /**
     * These OIDs are matched against the subject directory attribute types by getOrgIdentifier and
     * getPersonIdentifier.
     */
    public final static PolicyOid ORG_IDENTIFIER_OID = new PolicyOid("1.2.804.2.1.1.1.11.1.4.1.1");
    public final static PolicyOid PERSON_IDENTIFIER_OID = new PolicyOid("1.2.804.2.1.1.1.11.1.4.2.1");
    
	// Accepts only readable v3 DSTU 4145 certificates carrying a subject key identifier
	public static boolean isSupportedCertificate (File certFile) {
		
		Certificate cert = null;
		// Any failure while reading or parsing the file, checked or unchecked, becomes a false
		// result rather than an exception.
		try
		{
			cert = Certificate.getInstance (certFile);
		}
		catch (Exception e)
		{
			return false;
		}

		if (! cert.getInfo().getVersion().equals (Version.v3))
		{
			return false;
		}

    	if (! cert.getAlgorithmIdentifier().getAlgorithm().equals(OidUA.PKI_DSTU4145_WITH_GOST3411)) 
    	{
    		return false;
    	}

		if (cert.getInfo().getExtensions() == null)
		{
			return false;
		}

		// Only the presence of the extension is checked here; its contents are not decoded.
		if (cert.getInfo().getExtensions().findExtension(SubjectKeyIdentifier.OID) == null)
		{
			return false;
		}


		return true;
	}
	/**
	 * The result is uppercase hex with no separators, so key bytes 0x0A 0xFF give "0AFF". A
	 * missing extension set or identifier yields "".
	 */
	public static String getKeyIdentifierHex(Certificate cert) {
		Extensions extensionSet = cert.getInfo().getExtensions();
		if (extensionSet != null) {
			SubjectKeyIdentifier subjectKeyIdentifier = (SubjectKeyIdentifier) extensionSet.decodeExtension(SubjectKeyIdentifier.OID);
			if (subjectKeyIdentifier != null) {
				return DatatypeConverter.printHexBinary(subjectKeyIdentifier.getKeyIdentifierBytes());
			}
		}

		return "";
	}
	
	public static String getOrgIdentifier (Certificate cert) {
		return findAttributeValue (cert, ORG_IDENTIFIER_OID);
	}

	public static String getPersonIdentifier (Certificate cert) {
		return findAttributeValue (cert, PERSON_IDENTIFIER_OID);
	}
	
	/**
	 * Returns the first attribute of the given type whose value decodes as a character string. If
	 * decoding throws, the loop moves on to later attributes of that type. If none succeeds, "" is
	 * returned.
	 */
	private static String findAttributeValue (Certificate cert, PolicyOid oid) {
		String result = "";
		
		Extensions extensionSet = cert.getInfo().getExtensions();
		if (extensionSet != null) {
			SubjectDirectoryAttributes subjectDirectoryAttributes = (SubjectDirectoryAttributes) extensionSet.decodeExtension(SubjectDirectoryAttributes.OID);
			if (subjectDirectoryAttributes != null) {
				for (int i = 0; i < subjectDirectoryAttributes.size(); i++) {
					Attribute attribute = subjectDirectoryAttributes.getAttribute(i);
					if (attribute != null) {
						if (attribute.getType().equals(oid)) {
							try {
								return attribute.getValue(BerCharString.DECODER).toString();
							} catch (PKIXException e) {
								// do nothing
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	public static void setNameAttribute(Name nameDirectory, String attributeTypeOid, String value) throws CharConversionException 
	{
		NameAttribute nameAttr = NameAttribute.valueOf(attributeTypeOid);
		nameDirectory.addNameAttribute(nameAttr, value);
	}	
	
}
