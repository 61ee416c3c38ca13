/*
 * Produces detached CMS signatures with a key held on a trust-screen smart card, optionally
 * embedding the text shown to the user as a signed attribute. It also offers static checks on such
 * containers. cmsSign requires the base class's CMS signing state; it finishes the digest, builds
 * the signed attributes, signs their DER encoding and wraps the result in a PKCS7 with a single
 * signer. Each static helper parses a PKCS7 from the given stream and inspects that one signer's
 * displayed-data attributes.
 */
package com.melrinia.security.scard;

import com.melrinia.security.OIDS;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.CmsDetachedSign;
import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.pkcs.ContentInfo;
import com.melrinia.security.pkcs.PKCS7;
import com.melrinia.security.pkcs.PKCS9Attribute;
import com.melrinia.security.pkcs.PKCS9Attributes;
import com.melrinia.security.pkcs.SignerInfo;
import com.melrinia.security.util.Utils;
import com.melrinia.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.InputStream;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

public class TrustSign extends CmsDetachedSign
{

 public TrustSign() throws CryptoException
 {
  super(OIDS.getParamsByName("id-GostR3410-2001-CryptoPro-B-ParamSet"));
 }
 
 public void initCmsSign(PrivateKey privateKey, String name)
 {
  super.initCmsSign(privateKey, name);
  // Of the providers that SmartCardCryptoProvider.getInstance creates, only the TrustScreen one
  // passes the second check.
  if(!(this.provider instanceof SmartCardCryptoProvider))
   throw new IllegalArgumentException("key not on device");
  if(!((SmartCardCryptoProvider)this.provider).isTrustScreen())
   throw new IllegalArgumentException("key not on trustscreen");
 }

 /**
  * Raw signing is disabled, so cmsSign is the only way to get a signature from this class.
  */
 public byte[] sign()
 {
  throw new UnsupportedOperationException();
 }
 
 public byte[] sign(byte[] digest)
 {
  throw new UnsupportedOperationException();
 }
 
 public byte[] cmsSign() 
 {
  return cmsSign(null, false);
 }

 public byte[] cmsSign(String displayedData, boolean scrollRequired) 
 {
  if (state != 1) {
   throw new IllegalStateException("not in CMS signing mode");
  }
  // The scroll flag only chooses which OID carries the text; the value is the same string either
  // way. A null displayedData adds no attribute.
  if(displayedData!=null)
  {
   if(scrollRequired)
    setAdditionalSignedAttribute(PKCS9Attribute.DISPLAYED_DATA_SCROLL_REQUIRED_OID,displayedData);
   else
    setAdditionalSignedAttribute(PKCS9Attribute.DISPLAYED_DATA_OID,displayedData);
  }
  byte[] digest = digestEngine.doFinal();
  // When the base flag is set, Utils.swapByteOrder rewrites the digest in place before it goes
  // into the signed attributes.
  if (swapDigestByteOrder) {
   Utils.swapByteOrder(
     digest, 0, digest, 0, digest.length, digest.length);
  }
  try {
   PKCS9Attributes authAttrs = generateSignedAttrs(digest);
   // Cleared right after use, so displayed data from this signature is not carried into the next
   // one.
   additionalSignedAttributes.clear();
   byte[] atDer = authAttrs.getDerEncoding(); 
   // Decodes the encoding that was just produced; the decoded object is discarded.
   new PKCS9Attributes(new DerInputStream(atDer)); 
   // The signature covers the DER of the signed attributes, not the content, which is why the
   // content info below can stay empty.
   byte[] signature = signEngine.sign(atDer);
   AlgorithmId[] digestAlgorithms = new AlgorithmId[] {
     digestAlgorithmId
   };
   // Detached form: the encapsulated content is an empty octet string.
   ContentInfo contentInfo = new ContentInfo(
     ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, new byte[0]));
   // The signer is identified by an empty issuer name together with the serial taken from the base
   // class.
   X500Name issuerName = new X500Name("");
   SignerInfo signerInfo = new SignerInfo(
     issuerName,
     serial,
     digestAlgorithmId,
     authAttrs,
     digestEncryptionAlgorithmId,
     signature,
     null);
   // The two null arguments leave certificates and CRLs out of the container.
   PKCS7 pkcs7 = new PKCS7(
     digestAlgorithms,
     contentInfo,
     null, 
     null, 
     new SignerInfo[] {
     signerInfo
     }
   );
   return pkcs7.getDerEncoding();
  } catch (IOException e) {
   throw new RuntimeException(e);
  }
 }
 
 /**
  * Returns false when parsing throws, when there are no signer infos or when there is more than
  * one signer.
  */
 public static boolean isCMSContainer(InputStream contentStream) 
 {
  PKCS7 p7;
  try {
   p7 = new PKCS7(contentStream);
  } catch (Exception e) {
   return false;
  }
  SignerInfo[] signerInfos = p7.getSignerInfos();
  if (signerInfos == null) {
   return false;
  }
  if (signerInfos.length != 1) {
   return false;
  }
  return true;
 }
 
 public static boolean isContainsTrustData(InputStream contentStream) 
 {
  PKCS7 p7;
  try {
   p7 = new PKCS7(contentStream);
  } catch (Exception e) {
   return false;
  }
  SignerInfo[] signerInfos = p7.getSignerInfos();
  if (signerInfos == null) {
   return false;
  }
  if (signerInfos.length != 1) {
   return false;
  }
  SignerInfo signerInfo = signerInfos[0];
  PKCS9Attributes signedAttrs = signerInfo.getAuthenticatedAttributes();
  PKCS9Attribute displayedAttr=signedAttrs.getAttribute(PKCS9Attribute.DISPLAYED_DATA_OID);
  PKCS9Attribute displayedScrollAttr=signedAttrs.getAttribute(PKCS9Attribute.DISPLAYED_DATA_SCROLL_REQUIRED_OID);
  // Returns true if either displayed-data attribute is present, whether or not it is the
  // scroll-required one.
  if(displayedAttr==null&&displayedScrollAttr==null)
   return false;
  return true;
 }
 
 public static boolean compareTrustData(InputStream contentStream, String displayedData) 
 {
  PKCS7 p7;
  try {
   p7 = new PKCS7(contentStream);
  } catch (Exception e) {
   return false;
  }
  SignerInfo[] signerInfos = p7.getSignerInfos();
  if (signerInfos == null) {
   return false;
  }
  if (signerInfos.length != 1) {
   return false;
  }
  SignerInfo signerInfo = signerInfos[0];
  PKCS9Attributes signedAttrs = signerInfo.getAuthenticatedAttributes();
  PKCS9Attribute displayedAttr=signedAttrs.getAttribute(PKCS9Attribute.DISPLAYED_DATA_OID);
  PKCS9Attribute displayedAttrScroll=signedAttrs.getAttribute(PKCS9Attribute.DISPLAYED_DATA_SCROLL_REQUIRED_OID);
  // A signer that carries both attributes is rejected outright instead of being matched against
  // either one. With neither attribute present the result is also false.
  if(displayedAttr!=null&&displayedAttrScroll!=null)
   return false;
  if(displayedAttr!=null)
   return ((String)displayedAttr.getValue()).equals(displayedData);
  if(displayedAttrScroll!=null)
   return ((String)displayedAttrScroll.getValue()).equals(displayedData);
  return false;
 }
}
