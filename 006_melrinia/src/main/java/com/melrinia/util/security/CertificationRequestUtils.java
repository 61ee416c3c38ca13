/*
 * Decodes a certification request and renders its subject name as comma-separated NAME=value
 * pairs, for example "CN=Test, PC=01001", skipping attributes whose value is null.
 */
package com.melrinia.util.security;

import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.X500Name;
import com.melrinia.util.CertificationRequest;

import java.util.List;

public class CertificationRequestUtils {

    /**
     * A decoding failure is only printed, so the method returns whatever pairs were appended
     * before it, which is an empty string when the request itself cannot be decoded.
     */
    public static String attributesToString(byte[] p10) {
        StringBuilder subAttrsString = new StringBuilder();
        try {
            X500Name subAttrs = CertificationRequest.decode(p10).getInfo().getSubject();
            for (NameAttribute attr : (List<NameAttribute>) subAttrs.getAttributes())
                if (subAttrs.getAttributeValue(attr) != null) {
                    if (subAttrsString.length() != 0)
                        subAttrsString.append(", ");
                    subAttrsString.append(attr.name()).append("=").append(subAttrs.getAttributeValue(attr));
                }
        } catch (DecodingException e) {
            e.printStackTrace();
        } catch (PKIXException e) {
            e.printStackTrace();
        }
        return subAttrsString.toString();
    }

}
