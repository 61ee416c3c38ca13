package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.log.PkixBaseLogger;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * <p>
 * Template class that all extensions should inherit from.
 * </p>
 * <p> Provides utility.</p>
 *
 */
public abstract class AbstractExtension extends PkixBaseLogger {

    /**
     * Create instance
     * @param ext
     * @param clazz This is implementing subclass, used for correct debug reporting
     * @param oid
     */
    public AbstractExtension(Extension ext, Class clazz, PolicyOid oid) {
	// The subclass is passed so debug output is tagged with the concrete extension class.
	super(clazz);

	debug("EXTENSION = " + ext);
	PKIXUtils.verifyNotNull(ext);

	// Rejects an Extension whose OID differs from the one the subclass expects, so a subclass
	// never decodes a value of another type.
	PolicyOid readOID = ext.getExtnId();
	if ( ! oid.equals(readOID) ) {
	    throw new IllegalArgumentException(String.format(
		    "Illegal extension. Expected %s, found %s", oid, readOID
		    ));
	}
    }

    /**
     * Called during initial instance creation from scratch,
     * i.e. client code creates extension such as {@linkplain SubjectKeyIdentifier}
     * @param clazz
     */
    public AbstractExtension(Class clazz) {
	// No OID check here; subclasses building from scratch give their OID only when they create the
	// Extension.
	super(clazz);
    }

    /**
     * Generate corresponding extension
     * @param critical TRUE if extension is marked as critical
     * @return
     */
    public abstract Extension toExtension(boolean critical);

    /**
     * 
     * @param oid
     * @param critical
     * @param encodedValue This is DER-encoded as ad hoc type 
     * {@link OctetStringValue}, <b>NOT RAW</b>
     * @return
     */
    protected Extension createExtension(PolicyOid oid, boolean critical,
	    byte[] encodedValue) {

	debug("CRITICAL = " + critical);

	// The bytes passed in are the DER encoding of the inner type; they are wrapped here as the
	// extension's OCTET STRING value.
	OctetStringValue value = new OctetStringValue(encodedValue);	
	return new Extension(oid, critical, value);
    }

}
