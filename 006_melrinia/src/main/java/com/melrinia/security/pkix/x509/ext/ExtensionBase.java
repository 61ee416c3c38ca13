/*
 * Base for the extension classes. It supplies logging through PkixBaseLogger, checks on decoding
 * that an Extension carries the subclass's OID, and wraps encoded bytes into a new Extension for
 * getExtension.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.log.PkixBaseLogger;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public abstract class ExtensionBase extends PkixBaseLogger {

    public ExtensionBase(Extension extension, Class loggerClass, PolicyOid extensionOid) {
        super(loggerClass);
        debug("EXTENSION = " + extension);
        PKIXUtils.verifyNotNull(extension);
        PolicyOid extensionID = extension.getExtnId();
        // A mismatch throws IllegalArgumentException before any subclass decoding runs.
        if (!extensionOid.equals(extensionID)) {
            throw new IllegalArgumentException(String.format("Illegal extension. Expected %s, found %s", extensionOid, extensionID));
        }
    }

    public ExtensionBase(Class loggerClass) {
        super(loggerClass);
    }

    public abstract Extension getExtension(boolean critical);

    protected Extension buildExtension(PolicyOid oid, boolean critical, byte[] value) {
        debug("CRITICAL = " + critical);
        OctetStringValue octetString = new OctetStringValue(value);
        return new Extension(oid, critical, octetString);
    }
}
