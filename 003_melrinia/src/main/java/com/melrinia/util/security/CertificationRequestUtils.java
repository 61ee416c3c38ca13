/*
 * Decodes an encoded certification request and renders its subject name as one line of TYPE=value
 * pairs joined by ", ". Attribute types with no value are skipped, so two present attributes A and
 * B give "A=a, B=b".
 */
package com.melrinia.util.security;

import com.melrinia.util.CertificationRequest;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;

import java.util.List;

public class CertificationRequestUtils {

	public static String attributesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		try {
			CertificationRequest csr = CertificationRequest.decode(bytes);
			Name subjectName = csr.getInfo().getSubject();
			for (NameAttribute type : (List<NameAttribute>) subjectName.getAttributeTypes()) {
				if (subjectName.getAttributeValue(type) != null) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(type.name()).append("=").append(subjectName.getAttributeValue(type));
				}
			}
		} catch (DecodingException e) {
			e.printStackTrace();
		} catch (PKIXException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
}
