package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNames;

/**
 * The subject alternative name extension; storage and the other operations come from the parent
 * class.
 */
public class SubjectAltName extends AlternativeName {

    public static final PolicyOid OID = new PolicyOid("2.5.29.17");

    public SubjectAltName(GeneralName initial) {
        super(initial);
    }

    public SubjectAltName(Extension extension) throws PKIXException {
        super(extension, OID);
        // The names are decoded here, after the parent constructor has checked the extension
        // against this OID.
        this.names = GeneralNames.decode(extension.getExtnValueBytes());
    }
    
    @Override
    public Extension toExtension(boolean isCritical) {
        return createExtension(OID, isCritical, names.encode());
    }

    
}
