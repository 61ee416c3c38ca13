package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.KeyIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;

/**
 * This class represents extension that contains identifier of public key
 * 
 *
 */
public class SubjectKeyIdentifier extends AbstractExtension
{
    /**
     * Constructor of class
     * 
     * @param extension
     * Extension object from which {@link SubjectKeyIdentifier} can be taken
     * 
     * @throws DecodingException
     * Throws in case of error of DER coding
     */
    public SubjectKeyIdentifier(final Extension extension) throws DecodingException
    {
        super(extension, SubjectKeyIdentifier.class, OID);

        // The extension value is a bare OCTET STRING holding the identifier bytes.
        final OctetStringValue octStr = OctetStringValue.decode(extension.getExtnValueBytes());
        this.keyIdentifier = new KeyIdentifier(octStr);
    }

    /**
     * Constructor of class
     * 
     * @param keyInfo
     * Subject public key information
     * 
     * @param md
     * Hash function adapter
     */
    public SubjectKeyIdentifier(final SubjectPublicKeyInfo keyInfo, final DigestAdapter md)
    {
        super(SubjectKeyIdentifier.class);

        // Logged before the null check, so rejected arguments still reach the log.
        debug("keyInfo = " + keyInfo + ", adapter = " + md);
        // Both arguments must be non-null; the identifier is computed by KeyIdentifier from
        // keyInfo using md.
        PKIXUtils.verifyNotNull(keyInfo, md);

        this.keyIdentifier = new KeyIdentifier(keyInfo, md);
    }

    /**
     * Sets key identifier
     * 
     * @param keyIdentifier
     * Representation of key identifier value
     */
    public void setKeyIdentifier(final KeyIdentifier keyIdentifier)
    {
        debug("keyIdentifier = " + keyIdentifier);
        // keyIdentifier is never null: both constructors create one, and this setter rejects null.
        PKIXUtils.verifyNotNull(keyIdentifier);

        this.keyIdentifier = keyIdentifier;
    }

    /**
     * Gets key identifier
     * 
     * @return
     * Representation of key identifier value
     */
    public KeyIdentifier getKeyIdentifier()
    {
        return this.keyIdentifier;
    }

    /**
     * Gets bytes of key identifier
     * 
     * @return
     * Array of bytes of key identifier
     */
    public byte[] getKeyIdentifierBytes()
    {
        return this.keyIdentifier.getIdentifier().getBytes();
    }

    @Override
    public Extension toExtension(final boolean critical)
    {
        // Criticality comes from the argument; the identifier's own encoding becomes the extension
        // value.
        return createExtension(OID, critical, this.keyIdentifier.encode());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // keyIdentifier is replaceable and feeds hashCode, so replace it only while the object is
        // not a key in a hashed collection.
        result = prime * result + (this.keyIdentifier == null ? 0 : this.keyIdentifier.hashCode());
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
        final SubjectKeyIdentifier other = (SubjectKeyIdentifier)obj;
        if(this.keyIdentifier == null)
        {
            if(other.keyIdentifier != null)
                return false;
        }
        else if(!this.keyIdentifier.equals(other.keyIdentifier))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("SubjectKeyIdentifier [keyIdentifier=").append(this.keyIdentifier).append("]");
        return builder.toString();
    }

    private KeyIdentifier keyIdentifier;

    /**
     * Object ID of {@link SubjectKeyIdentifier} extension
     */
    public static final PolicyOid OID = new PolicyOid("2.5.29.14");
}
