package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Arrays;

/**
 * <p>
 * <code>Nonce</code> extension implementation.
 * </p>
 * <p> Nonce extensions are used to provide a freshness guarantee for
 * single sessions with the server.</p>
 * <p>
 * <li> This extension has:</li>
 * 
 * <pre>
 * - OID            = "1.3.6.1.5.5.7.48.1.2".
 * - extensionValue = NONCE ::= OCTET STRING
 * </pre>
 *
 */
public class Nonce extends AbstractExtension {
    /**
     * Extension OID
     */
    public final static PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.48.1.2");

    /**
     * Raw nonce bytes; unlike the other extensions here, they are not ASN.1-decoded.
     */
    private final byte [] nonce;

    /**
     * Create instance from value
     * @param value
     */
    public Nonce(byte[] value) {
	super(Nonce.class);

	debug("VALUE = " + PKIXUtils.arrayToString(value));
	// A defensive copy, so later changes to the caller's array cannot change this extension.
	this.nonce = PKIXUtils.copy(value);
    }

    /**
     * Create instance from encoded value
     * @param ext
     */
    public Nonce(Extension ext) {
	super(ext, Nonce.class, OID);
	// Unlike the other constructor, the value is kept as returned by the Extension, with no copy
	// made here.
	this.nonce = ext.getExtnValueBytes();
    }

    /**
     * Get value of this extension
     * @return
     */
    public byte [] getNonce() {
	// Returns a copy, so callers cannot change the stored nonce.
	return PKIXUtils.copy(nonce);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Extension toExtension(boolean critical) {
	// The raw nonce bytes become the extension value without any inner DER layer.
	return createExtension(OID, critical, nonce);
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + Arrays.hashCode(nonce);
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	Nonce other = (Nonce) obj;
	if (!Arrays.equals(nonce, other.nonce))
	    return false;
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "Nonce [data=" + Arrays.toString(nonce)  + "]";
    }

}
