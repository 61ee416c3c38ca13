/*
 * Thin subclass of GOST3410ECParamsWrapper whose constructors forward either a domain object, a
 * curve OID string or six raw curve values. getDomain returns the superclass's getParams result
 * unchanged.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.core.GOST3410ECParams;

public class Gost3410PrivateKey extends GOST3410ECParamsWrapper {

    public Gost3410PrivateKey(GOST3410ECParams domain) {
        super(domain);
    }

    public Gost3410PrivateKey(String curveOid) {
        super(curveOid);
    }

    public Gost3410PrivateKey(byte[] nbits, byte[] field, byte[] baseX, byte[] baseY, byte[] a, byte[] b) {
        super(nbits, field, baseX, baseY, a, b);
    }

    public GOST3410ECParams getDomain() {
        return getParams();
    }
}
