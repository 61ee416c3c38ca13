package com.melrinia.ui;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.util.ChainedException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;

/**
 * Certificates of the bank operators' keys, as kept in the bank database.
 */
public class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * The certificate stored for the operator key, or null when the bank database holds none.
     */
    public static String findSignature(String keyId) {
        try {
            SortableObjectSet found = SinkerServer.getIbankDb().query(
                    new ObjectQuery(CertificateInfo.class, "keyId=={0}").setParameter(0, keyId));
            return found.size() == 0 ? null : ((CertificateInfo) found.getObject(0)).cert;
        } catch (ChainedException e) {
            throw new RuntimeException(Messages.getMessage("CanNotGetCertificate"), e);
        }
    }
}
