package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.util.PolicyOid;

/**
 * This class represents alternative name of certification authority
 * 
 *
 */
public class IssuerAlternativeName extends AlternativeName
{
    /**
     * Constructor of class
     * 
     * @param names
     * Container of CA alternative names
     */
    public IssuerAlternativeName(final GeneralNames names)
    {
        super(names);
    }

    /**
     * Constructor of class
     * 
     * @param name
     * CA alternative name
     */
    public IssuerAlternativeName(final GeneralName name)
    {
        super(name);
    }

    /**
     * Constructor of class
     * 
     * @param ext
     * Extension object from which {@link IssuerAlternativeName} can be taken
     * 
     * @throws PKIXException
     * Throws in case of error of DER coding 
     */
    public IssuerAlternativeName(final Extension ext) throws PKIXException
    {
        super(ext, OID);
        // names is assigned after the parent constructor returns, replacing anything the parent
        // set, so the stored names are always those decoded from ext.
        this.names = GeneralNames.decode(ext.getExtnValueBytes());
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        // Encodes names under this class's OID with the caller's criticality.
        return createExtension(OID, critical, this.names.encode());
    }

    /**
     * Object ID of {@link IssuerAlternativeName} extension.
     */
    public static final PolicyOid OID = new PolicyOid("2.5.29.18");
}
