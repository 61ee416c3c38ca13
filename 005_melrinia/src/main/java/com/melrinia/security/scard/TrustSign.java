/*
 * Produces CMS SignedData for GOST R 34.10-2001 keys held on a trust-screen device, optionally
 * carrying a text as a signed attribute. initCmsSign must be called first: it runs the parent
 * setup and then requires the key's provider to be a SmartCardCryptoProvider with the trust-screen
 * flag. cmsSign then finishes the running digest, builds the signed attributes, has the engine
 * sign their DER encoding and wraps the result in PKCS#7 with one signer; raw sign calls are
 * refused. The static helpers parse a PKCS#7 stream and check for exactly one signer, for either
 * trust-text attribute, or for a matching text.
 */
package com.melrinia.security.scard;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostOids;
import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.provider.GostSignature;
import sun.security.pkcs.PKCS9Attribute;
import com.melrinia.ui.AttributeType;
import com.melrinia.ui.ParamCodec;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.ContentInfo;
import sun.security.x509.AlgorithmId;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

public class TrustSign extends GostSignature {

    public TrustSign()
        throws CryptoException
    {
        // The algorithm parameters are always this one named 2001 set; no other set can be chosen
        // through this class.
        super(GostOids.getAlgorithmParams("id-GostR3410-2001-CryptoPro-B-ParamSet"));
    }
    
    @Override
    public void initCmsSign(EncodedKeyView key, String tsaUrl) {
        super.initCmsSign(key, tsaUrl);
        // Checked after super.initCmsSign, because that call sets this.provider.
        if (!(this.provider instanceof SmartCardCryptoProvider))
            throw new IllegalArgumentException("key not on device");
        SmartCardCryptoProvider scKey = (SmartCardCryptoProvider) this.provider;
        if (!scKey.isTrustScreen())
            throw new IllegalArgumentException("key not on trustscreen");
    }

    /** throws UnsupportedOperation */
    @Override
    public byte[] sign() {
        throw new UnsupportedOperationException();
    }

    /** throws UnsupportedOperation */
    @Override
    public byte[] sign(byte[] tbs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Signs without adding any trust text.
     */
    @Override
    public byte[] cmsSign() {
        return cmsSign(null, false);
    }

    /**
     * Requires state 1, which the message calls CMS signing mode. With a non-null trustContent,
     * true stores it as ATTR_SECONDARY and false as ATTR_PRIMARY; a null trustContent adds
     * neither.
     */
    public byte[] cmsSign(String trustContent, boolean oid1_3_6_1_4_1_24886) {
        if (this.state != 1)
            throw new IllegalStateException("not in CMS signing mode");

        if (trustContent != null) {
            if (oid1_3_6_1_4_1_24886) 
                setAdditionalSignedAttribute(AttributeType.ATTR_SECONDARY, trustContent);
            else
                setAdditionalSignedAttribute(AttributeType.ATTR_PRIMARY, trustContent);
        }

        byte[] digest = this.digest.doFinal();

        // With reverseBytes set, the digest is reordered in place by ParamCodec.reverseBlocks
        // before it goes into the attributes. The block size passed is the whole digest length.
        if (this.reverseBytes)
            ParamCodec.reverseBlocks(digest, 0, digest, 0, digest.length, digest.length);

        try {
            PKCS9Attributes ci = buildCmsAttributes(digest);
            // Cleared as soon as the attributes are built, so text added for this call does not
            // carry into a later signature.
            this.additionalAttributes.clear();
            byte[] tbs = ci.getDerEncoding();

            // Re-parses the encoding and discards the result. An encoding that cannot be read back
            // raises IOException here, before anything is signed, and surfaces as
            // RuntimeException.
            new PKCS9Attributes(new DerInputStream(tbs));

            // The engine signs the encoded attributes, not the digest; the digest enters the
            // signature only through those attributes.
            byte[] tbsSign = this.engine.sign(tbs);

            // Holds one digest algorithm, empty octet-string data content, no certificates or
            // CRLs, and one SignerInfo identified by an empty X500Name plus this.serialNumber.
            PKCS7 sd = new PKCS7 (
                new AlgorithmId[] {
                    this.digestAlgId
                },
                new ContentInfo(ContentInfo.DATA_OID,new DerValue(DerValue.tag_OctetString,new byte[0])),
                null,
                null,
                new SignerInfo[]{new SignerInfo(new X500Name(""),
                                                this.serialNumber,
                                                this.digestAlgId,
                                                ci,
                                                this.signAlgId,
                                                tbsSign,
                                                null)});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sd.encodeSignedData(out);
            return out.toByteArray();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
    
    /**
     * True only when the stream parses as PKCS#7 and has exactly one signer; any parse exception
     * yields false. Each helper reads the stream itself, so checking the same bytes with another
     * helper needs a fresh stream.
     */
    public static boolean isCMSContainer (InputStream in) {
        PKCS7 sd;
        
        try {
            sd = new PKCS7(in);
        } catch (Exception e) {
            return false;
        }	
        
        SignerInfo[] signerInfos = sd.getSignerInfos();
        if (signerInfos == null)
            return false;
        
        if (signerInfos.length != 1) 
            return false;
        
        return true;
    }
    
    public static boolean isContainsTrustData(InputStream in) {
        PKCS7 sd;
        
        try {
            sd = new PKCS7(in);
        } catch (Exception e) {
            return false;
        }	
        
        SignerInfo[] signerInfos = sd.getSignerInfos();
        if (signerInfos == null)
            return false;
        
        if (signerInfos.length != 1) 
            return false;
        
        // Either trust attribute is enough; a signer carrying only ATTR_SECONDARY also counts.
        PKCS9Attributes cms = signerInfos[0].getAuthenticatedAttributes();
        
        PKCS9Attribute at1 = cms.getAttribute(AttributeType.ATTR_PRIMARY);
        PKCS9Attribute at2 = cms.getAttribute(AttributeType.ATTR_SECONDARY);
        
        if (at1 == null && at2 == null)
            return false;
        
        return true;
    }
    
    public static boolean compareTrustData(InputStream in, String data) {
        PKCS7 sd;
        
        try {
            sd = new PKCS7(in);
        } catch (Exception e) {
            return false;
        }	
        
        SignerInfo[] signerInfos = sd.getSignerInfos();
        if (signerInfos == null)
            return false;
        
        if (signerInfos.length != 1) 
            return false;
        
        PKCS9Attributes cms = signerInfos[0].getAuthenticatedAttributes();
        
        PKCS9Attribute at1 = cms.getAttribute(AttributeType.ATTR_PRIMARY);
        PKCS9Attribute at2 = cms.getAttribute(AttributeType.ATTR_SECONDARY);
        
        // If both attributes are present the result is false. Otherwise the single present value
        // must equal data exactly, so "Pay 100" does not match "pay 100".
        if (at1 != null && at2 != null)
            return false;
        
        if (at1 != null)
            return ((String) at1.getValue()).equals(data);
        
        if (at2 != null)
            return ((String) at2.getValue()).equals(data);
        
        return false;        
    }
}
