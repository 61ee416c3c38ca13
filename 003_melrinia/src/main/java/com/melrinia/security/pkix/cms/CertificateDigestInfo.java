/*
 * Holds a digest algorithm, a digest value and an issuer-and-serial record that together identify
 * one certificate, and encodes them as a SEQUENCE in that order. The values come from one of two
 * places: the three-argument constructor takes them as given, and the other constructor derives
 * them by hashing the certificate's encoding with a DigestAdapter and reading issuer and serial
 * from the certificate's info. The static decode parses bytes through the shared CODEC via BerUtil
 * and rethrows decoding failures as PKIXException. The setters, like the first constructor, pass
 * each value through PKIXUtils.verifyNotNull before storing it.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.security.pkix.x509.TripleRecord;

import java.io.IOException;
import java.io.OutputStream;

public class CertificateDigestInfo extends PrimitiveBase {
    
    /**
     * Decoder handed to BerUtil.decode; its result is cast to CertificateDigestInfo, so it must
     * produce instances of this class.
     */
    public static final Decoder2 CODEC=new ESSCertIDv2Decoder();

    /**
     * @param digestAlgorithm the digestAlgorithm to set
     */
    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
        PKIXUtils.verifyNotNull(digestAlgorithm);
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * @param digest the digest to set
     */
    public void setDigest(OctetStringValue digest) {
        PKIXUtils.verifyNotNull(digest);
        this.digest = digest;
    }

    /**
     * @param issuerAndSerialNumber the issuerAndSerialNumber to set
     */
    public void setIssuerAndSerialNumber(TripleRecord issuerAndSerialNumber) {
        PKIXUtils.verifyNotNull(issuerAndSerialNumber);
        this.issuerAndSerialNumber = issuerAndSerialNumber;
    }
    
    
    private AlgorithmIdentifier digestAlgorithm;
    private OctetStringValue digest;
    private TripleRecord  issuerAndSerialNumber;
    
    /**
     * Stores the three parts by reference after one null check covering all of them; nothing is
     * derived here.
     */
    public CertificateDigestInfo(AlgorithmIdentifier digastalg,OctetStringValue digest,TripleRecord  issandser){
        super(CertificateDigestInfo.class);
        PKIXUtils.verifyNotNull(digastalg,digest,issandser);
        this.digestAlgorithm=digastalg;
        this.digest=digest;
        this.issuerAndSerialNumber=issandser;
    } 
    
    /**
     * Derives every part from the certificate and the adapter, so the stored algorithm is the one
     * the adapter reports for the digest it computed.
     */
    public CertificateDigestInfo(DigestAdapter adapter,Certificate certificate){
        super(CertificateDigestInfo.class);
       
        PKIXUtils.verifyNotNull(adapter,certificate);
        
        // The digest covers the whole encoded certificate, not just its info part.
        byte []digest=adapter.digest(certificate.encode());
        
        // The issuer name is wrapped as a single directory-name entry so that it fits the
        // GeneralNames form TripleRecord takes.
        GeneralNames names=new GeneralNames(new GeneralName(GeneralNameType.DIRECTORY_NAME,certificate.getInfo().getIssuer()));
        
        // Only the names and the serial number are supplied; the third TripleRecord argument is
        // passed as null.
        TripleRecord tripleRecord=new TripleRecord(names,certificate.getInfo().getSerialNumber(),null);
        
        this.digestAlgorithm=adapter.getDigestAlgorithm();
        
        this.digest=new OctetStringValue(digest);
        this.issuerAndSerialNumber=tripleRecord;
    }

    /**
     * @return the digestAlgorithm
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * @return the digest
     */
    public OctetStringValue getDigest() {
        return digest;
    }

    /**
     * @return the issuerAndSerialNumber
     */
    public TripleRecord getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    /**
     * Any DecodingException is rethrown as a PKIXException marked INCORRECT_DECODING_ASN1, with
     * the original kept as the cause.
     */
    public static CertificateDigestInfo decode(byte[] data) throws PKIXException{
        
        try {
            return (CertificateDigestInfo) BerUtil.decode(CODEC,data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,ex);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        
        // The order of elements here is their order in the output: algorithm, then digest, then
        // issuer record.
        ASN1Sequence sequence=new ASN1Sequence();
        
        sequence.addElement(digestAlgorithm);
        sequence.addElement(digest);
        sequence.addElement(issuerAndSerialNumber); 
        
        // The tag passed in applies to the outer sequence, not to the elements.
        sequence.encode(tag, out);
    }
}
