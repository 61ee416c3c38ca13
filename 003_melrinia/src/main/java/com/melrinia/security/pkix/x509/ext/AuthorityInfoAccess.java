package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.pkix.x509.AccessDescription;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/**
 * This class presents extension that allows to define access to information relevant to
 * certification authority
 *
 */
public class AuthorityInfoAccess extends InfoAccess
{
    /**
     * @param accessDescription
     * Certification authority access recommendation
     */
    public AuthorityInfoAccess(final AccessDescription accessDescription)
    {
        super(accessDescription);
    }

    /**
     * @param extension
     * Certificate or certificate revocation list extension with DER encoded
     * list of {@link AccessDescription}
     * 
     * @throws DecodingException
     * Throws in case of error of DER coding
     */
    public AuthorityInfoAccess(final Extension extension) throws DecodingException
    {
        // The parent receives this class's OID, so decoding works against the authority access
        // identifier.
        super(extension, OID);
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        // Encodes the inherited sequence under this class's OID; criticality comes only from the
        // argument.
        return createExtension(OID, critical, this.sequence.encode());
    }

    /**
     * Object ID of {@link AuthorityInfoAccess} extension
     */
    public static final PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.1.1");
}
