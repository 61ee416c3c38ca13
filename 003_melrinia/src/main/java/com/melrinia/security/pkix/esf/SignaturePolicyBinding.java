/*
 * Binds a required ESSCertIDv2 to an optional SignaturePolicyInfo and converts the pair to and
 * from a sequence. The certificate identifier is checked for null in both the constructor and its
 * setter, while the policy info may stay null. Encoding writes the identifier with add and the
 * policy info with addElement, in that order, under the caller's tag.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SignaturePolicyBinding extends PrimitiveBase {
    private ESSCertIDv2 certId;
    private SignaturePolicyInfo policyInfo;

    public static final Decoder2 DECODER = new SignaturePolicyBindingParser();

    public SignaturePolicyBinding(ESSCertIDv2 certId) {
        super(SignaturePolicyBinding.class);
        PKIXUtils.verifyNotNull(certId);
        this.certId = certId;
    }

    /**
     * An error signalled as DecodingException comes back as a PKIXException with the
     * INCORRECT_DECODING_ASN1 code.
     */
    public static SignaturePolicyBinding decode(byte[] data) throws PKIXException {
        try {
            return (SignaturePolicyBinding) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    public ESSCertIDv2 getCertId() {
        return certId;
    }

    public void setCertId(ESSCertIDv2 certId) {
        PKIXUtils.verifyNotNull(certId);
        this.certId = certId;
    }

    public SignaturePolicyInfo getPolicyInfo() {
        return policyInfo;
    }

    /**
     * There is no null check here, because the policy info is optional.
     */
    public void setPolicyInfo(SignaturePolicyInfo policyInfo) {
        this.policyInfo = policyInfo;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        ASN1Sequence values = new ASN1Sequence();
        values.add(certId);
        values.addElement(policyInfo);
        values.encode(tag, dest);
    }
}
