package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNames;

/**
 * 
 * {@code IssuerAltName ::= GeneralNames}
 * 
 */
public class IssuerAlternativeName extends GeneralNamesExtension {

    public static final PolicyOid OID = new PolicyOid("2.5.29.18");

    public IssuerAlternativeName(GeneralNames altNames) {
        super(altNames);
    }

    public IssuerAlternativeName(GeneralName singleton) {
        super(singleton);
    }

    public IssuerAlternativeName(Extension extension) throws PKIXException {
        super(extension, OID);
        // The parent constructor receives only the extension and OID, so the inherited
        // generalNames field is filled here from the value bytes.
        this.generalNames = GeneralNames.decode(extension.getExtnValueBytes());
    }

    /* {@inheritDoc} */
    @Override
    public Extension getExtension(boolean critical) {
        return buildExtension(OID , critical , this.generalNames.encode());
    }
}
