package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.util.PolicyOid;

/**
 * This class represents extension that is used in CRL extensions list for marking
 * that all entries belong to certificates that are issued by another CA.
 *
 */
public class CertificateIssuer extends AbstractExtension
{

    /**
     * Constructor of class
     * 
     * @param issuer
     * Names of certification authority consisting of {@link GeneralNames}
     */
    public CertificateIssuer(final GeneralNames issuer)
    {
        super(CertificateIssuer.class);

        debug("issuer = " + issuer);
        // A null issuer is rejected so toExtension can always encode it; setIssuer applies the
        // same rule.
        PKIXUtils.verifyNotNull(issuer);

        this.issuer = issuer;
    }

    /**
     * Constructor of class
     * 
     * @param ext
     * Extension object from which {@link CertificateIssuer} can be taken
     * 
     * @throws PKIXException
     * Throws in case of error of DER coding
     */
    public CertificateIssuer(final Extension ext) throws PKIXException
    {
        super(ext, CertificateIssuer.class, OID);
        // The decoded names are stored without the null check the other paths apply.
        this.issuer = GeneralNames.decode(ext.getExtnValueBytes());
    }

    /**
     * Sets certification authority names 
     * 
     * @param issuer
     * List of CA names consisting of {@link GeneralNames}
     */
    public void setIssuer(final GeneralNames issuer)
    {
        debug("issuer = " + issuer);
        // Logged before validation, so a rejected null still reaches the log.
        PKIXUtils.verifyNotNull(issuer);

        this.issuer = issuer;
    }

    /**
     * Gets certification authority names
     * 
     * @return
     * List of CA names consisting of {@link GeneralNames}
     */
    public GeneralNames getIssuer()
    {
        return this.issuer;
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        // Criticality is taken from the argument; nothing from a decoded extension's flag is kept.
        return createExtension(OID, critical, this.issuer.encode());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // issuer is replaceable through setIssuer and feeds hashCode, so replace it only while the
        // object is not a key in a hashed collection.
        result = prime * result + (this.issuer == null ? 0 : this.issuer.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        final CertificateIssuer other = (CertificateIssuer)obj;
        if(this.issuer == null)
        {
            if(other.issuer != null)
                return false;
        }
        else if(!this.issuer.equals(other.issuer))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("CertificateIssuer [issuer=").append(this.issuer).append("]");
        return builder.toString();
    }

    /**
     * List of CA names consisting of {@link GeneralNames}
     */
    private GeneralNames issuer;

    /**
     * Object ID of {@link CertificateIssuer} extension
     */
    public static final PolicyOid OID = new PolicyOid("2.5.29.29");
}
