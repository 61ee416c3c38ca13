/*
 * Models a signed certificate revocation list as three parts: the to-be-signed list, the signature
 * algorithm and the signature bits. It encodes them in that order as one ASN.1 sequence. Instances
 * come from decode and decodeFile, or from the constructors, which either take a finished
 * signature or sign the encoded list through a SignatureAdapter. Revoked-entry lookups, update
 * dates and extension checks all read through the held TbsCertList. Replacing that list with
 * setTbsCertList therefore changes every later answer, while the stored signature stays as it was.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.security.asn1.ASN1Decoding;
import com.melrinia.util.AbstractEncodable;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.DeltaCRLIndicator;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class CertificateList extends TaggedPrimitive {
    private TbsCertList tbsCertList;
    private AlgorithmIdentifier signatureAlgorithm;
    private BitString signature;

    public static final Decoder2 DECODER = new AlgorithmDecoder();
    // Decodes into a plain sequence so the signed part keeps its original encoding
    public static final Decoder2 SIGNED_DECODER = new RawCertificateListDecoder();

    /**
     * Takes an already computed signature as is; nothing here checks that it matches the list or
     * the algorithm. All three arguments go through PKIXUtils.verifyNotNull before any field is
     * set.
     */
    public CertificateList(TbsCertList tbsCertList, AlgorithmIdentifier signatureAlgorithm, BitString signature) {
        super(CertificateList.class);
        debug("tbsCertList = " + tbsCertList + ", sigAlg = " + signatureAlgorithm + "signature = " + signature);
        PKIXUtils.verifyNotNull(tbsCertList, signatureAlgorithm, signature);
        this.tbsCertList = tbsCertList;
        this.signatureAlgorithm = signatureAlgorithm;
        this.signature = signature;
    }

    public CertificateList(TbsCertList tbsCertList, SignatureAdapter adapter) throws CryptoException {
        super(CertificateList.class);
        debug("tbsCertList = " + tbsCertList + ", adapter = " + adapter);
        PKIXUtils.verifyNotNull(tbsCertList, adapter);
        this.tbsCertList = tbsCertList;
        signatureAlgorithm = adapter.getSignatureAlgorithm();
        // Signs the bytes of tbsCertList.encode() with the adapter and converts the raw result to
        // a BitString for the adapter's algorithm, so the algorithm field and the signature both
        // come from the same adapter.
        signature = CryptoConverter.signBytes2BitString(adapter.getSignatureAlgorithm(), adapter.sign(tbsCertList.encode()));
    }

    public TbsCertList getTbsCertList() {
        return tbsCertList;
    }

    /**
     * Only the list is replaced; the signature computed for the earlier list is kept, so
     * verifySignature will check the new list against it.
     */
    public void setTbsCertList(TbsCertList tbsCertList) {
        debug("tbsCertList = " + tbsCertList);
        PKIXUtils.verifyNotNull(tbsCertList);
        this.tbsCertList = tbsCertList;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
        debug("sigAlg = " + signatureAlgorithm);
        PKIXUtils.verifyNotNull(signatureAlgorithm);
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public BitString getSignature() {
        return signature;
    }

    public void setSignature(BitString signature) {
        debug("signature = " + signature);
        PKIXUtils.verifyNotNull(signature);
        this.signature = signature;
    }

    /**
     * Scans the revoked entries in order and returns true at the first entry whose
     * user-certificate serial equals the given certificate's serial; the match is by serial number
     * alone. A list with no revoked entries gives false.
     */
    public boolean containsIssuer(Certificate certificate) {
        debug("cert = " + certificate);
        RevokedCertificates revoked = tbsCertList.getRevokedCertificates();
        if (revoked == null) {
            return false;
        }

        AsnInteger serialNumber = certificate.getInfo().getSerialNumber();
        for (int i = 0; i < revoked.size(); i++) {
            AsnInteger issuerSerial = ((RevokedCertificate) revoked.get(i)).getUserCertificate();
            if (issuerSerial.equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }

    public Date getThisUpdate() {
        return tbsCertList.getThisUpdate().getDate();
    }

    /**
     * nextUpdate is optional in the list, so a missing value gives null rather than a Date.
     */
    public Date getNextUpdate() {
        Time nextUpdate = tbsCertList.getNextUpdate();
        return nextUpdate != null ? nextUpdate.getDate() : null;
    }

    public RevokedCertificate getRevokedCertificate(Certificate revokedCertificate) {
        debug("cert = " + revokedCertificate);
        return getRevokedCertificateBySerial(revokedCertificate.getInfo().getSerialNumber());
    }

    /**
     * Returns null when the list holds no revoked entries; otherwise the result is whatever
     * findBySerialNumber gives for that serial.
     */
    public RevokedCertificate getRevokedCertificateBySerial(AsnInteger serialNumber) {
        RevokedCertificates revoked;
        return (revoked = tbsCertList.getRevokedCertificates()) == null ? null : revoked.findBySerialNumber(serialNumber);
    }

    public boolean hasCrlNumberExtension() {
        Extensions exts;
        if ((exts = tbsCertList.getCrlExtensions()) != null) {
            Extension ext;
            if ((ext = exts.getExtension(FreshestCRL.OID)) != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only when CRL extensions exist and one of them carries the DeltaCRLIndicator OID; the
     * extension's content is not read.
     */
    public boolean hasDeltaCrlIndicatorExtension() {
        Extensions exts;
        if ((exts = tbsCertList.getCrlExtensions()) != null) {
            Extension ext;
            if ((ext = exts.getExtension(DeltaCRLIndicator.OID)) != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A list without nextUpdate never counts as expired. Otherwise the date is compared with the
     * current system clock, so the answer changes over time. For example, a nextUpdate one second
     * in the past gives true, while one equal to now gives false because after is strict.
     */
    public boolean isExpired() {
        Time nextUpdate = tbsCertList.getNextUpdate();
        Date date = nextUpdate != null ? nextUpdate.getDate() : null;
        return date != null && (new Date()).after(date);
    }

    /**
     * Re-encodes the held TbsCertList and checks the stored signature bits against those bytes.
     * The bits are converted using the adapter's algorithm, not the stored signatureAlgorithm
     * field. A DecodingException from these steps is wrapped in a CryptoException.
     */
    public boolean verifySignature(VerifyAdapter adapter) throws CryptoException {
        debug("adapter = " + adapter);
        try {
            return adapter.verify(tbsCertList.encode(), CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), signature));
        } catch (DecodingException e) {
            throw new CryptoException("Error verifying signature", e);
        }
    }

    /**
     * Verifies straight from encoded bytes without building a CertificateList. Element 0's
     * getEncoded supplies the signed bytes, so no re-encoding is involved, and element 2 is the
     * signature; element 1, the algorithm, is not read. Elements of other types fail the casts
     * with a ClassCastException, which is not wrapped.
     */
    public static boolean verifyEncodedSignature(byte[] encoded, VerifyAdapter adapter) throws CryptoException {
        try {
            ASN1Sequence seq = (ASN1Sequence) ASN1Decoding.decode(SIGNED_DECODER, encoded);
            AbstractEncodable to_tbs = (AbstractEncodable) seq.get(0);
            BitString signature = (BitString) seq.get(2);
            return adapter.verify(to_tbs.getEncoded(), CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), signature));
        } catch (DecodingException e) {
            throw new CryptoException("Error verifying signature", e);
        }
    }

    public void writeToFile(String filePath) throws IOException {
        debug("PATH = " + filePath);
        PKIXUtils.writeFile(encode(), new File(filePath));
    }

    /**
     * Decoding errors are wrapped in a PKIXException that carries code 2 and the cause.
     */
    public static CertificateList decode(byte[] encoded) throws PKIXException {
        try {
            return (CertificateList) ASN1Decoding.decode(DECODER, encoded);
        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
    }

    /**
     * Reads the whole file and decodes it; a PKIXException from decode becomes an IOException, so
     * callers handle a single checked type.
     */
    public static CertificateList decodeFile(File certificateFile) throws IOException {
        try {
            return decode(PKIXUtils.readFile(certificateFile));
        } catch (PKIXException e) {
            throw new IOException("Error reading CRL from file", e);
        }
    }

    @Override
    public void encode(Asn1Tag asnTag, OutputStream output) throws IOException {
        // The field order here (list, algorithm, signature) is the order verifyEncodedSignature
        // relies on when it reads elements 0 and 2.
        ASN1Sequence enc;
        (enc = new ASN1Sequence()).add(tbsCertList);
        enc.add(signatureAlgorithm);
        enc.add(signature);
        enc.encode(asnTag, output);
    }

    @Override
    public String toString() {
        return "CertificateList" + " [" + "tbsCertList=" + tbsCertList + ", " + "sigAlg=" + signatureAlgorithm + ", " + "signature=" + signature + "]";
    }
}
