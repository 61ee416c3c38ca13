package com.melrinia.ui;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * ContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   content
 *       [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 *
 * ContentType ::= OBJECT IDENTIFIER
 *
 */

public class ContentInfo {

  private static int[] pkcs7Arc
  = {1, 2, 840, 113549, 1, 7 };
  private static int[] dataArc
      = {1, 2, 840, 113549, 1, 7, 1 };
  private static int[] signedDataArc
      = {1, 2, 840, 113549, 1, 7, 2 };
  private static int[] envelopedDataArc
      = {1, 2, 840, 113549, 1, 7, 3 };
  private static int[] signedEnvelopedDataArc
  = {1, 2, 840, 113549, 1, 7, 4 };
  private static int[] digestedDataArc
      = {1, 2, 840, 113549, 1, 7, 5 };
  private static int[] encryptedDataArc
      = {1, 2, 840, 113549, 1, 7, 6 };

  private static int[] netscapeCertSeqArc
      = {2, 16, 840, 1, 113730, 2, 5};
  private static int[] tstInfoArc ={1, 2, 840, 113549, 1, 9, 16, 1, 4 };

  /**
   * Same arc as signedDataArc except the fourth component is 1113549 rather than 113549; it is
   * kept as a separate OID so content carrying this identifier is still recognised.
   */
  private final static int[] signedDataArcAlt
      = {1, 2, 840, 1113549, 1, 7, 2 };
  private final static int[] dataArcAlt
      = {1, 2, 840, 1113549, 1, 7, 1 };

  public static ObjectIdentifier pkcs7Oid = ObjectIdentifier.newInternal(pkcs7Arc);
  public static ObjectIdentifier dataOid = ObjectIdentifier.newInternal(dataArc);
  public static ObjectIdentifier signedDataOid = ObjectIdentifier.newInternal(signedDataArc);
  public static ObjectIdentifier envelopedDataOid = ObjectIdentifier.newInternal(envelopedDataArc);
  public static ObjectIdentifier signedEnvelopedDataOid = ObjectIdentifier.newInternal(signedEnvelopedDataArc);
  public static ObjectIdentifier digestedDataOid = ObjectIdentifier.newInternal(digestedDataArc);
  public static ObjectIdentifier encryptedDataOid = ObjectIdentifier.newInternal(encryptedDataArc);

  public static ObjectIdentifier signedDataOidAlt = ObjectIdentifier.newInternal(signedDataArcAlt);
  public static ObjectIdentifier dataOidAlt = ObjectIdentifier.newInternal(dataArcAlt);
  public static ObjectIdentifier netscapeCertSeqOid = ObjectIdentifier.newInternal(netscapeCertSeqArc);
  public static ObjectIdentifier tstInfoOid = ObjectIdentifier.newInternal(tstInfoArc);

  ObjectIdentifier contentType; // pkcs7Oid, dataOid, etc.
  private DerValue content;

  public ContentInfo(ObjectIdentifier contentType, DerValue content) {
      this.contentType = contentType;
      this.content     = content;
  }

  /**
   * Wraps raw bytes as an OCTET STRING with the DATA content type.
   */
  public ContentInfo(byte[] bytes) {
    DerValue val = new DerValue(DerValue.tag_OctetString, bytes);
    contentType = ContentInfo.dataOid;
    content = val;
  }

  public ContentInfo(DerInputStream derin) {
    this(derin, false);
  }

    /**
     * Parses the PKCS7 ContentInfo type.
     *
     * @param derin the ASN.1 encoding of the content info.
     * @param oldStyle if true, the second element of the sequence is
     *          taken as the content as it is.
     */
  public ContentInfo(DerInputStream derin, boolean oldStyle)
  {
    try {
      // Reads at most two elements: the type OID, then the optional content.
      DerValue[] datum = derin.getSequence(2);

      DerValue contentType = datum[0];

      // The OID is read from the element's own encoding instead of from derin, so the outer
      // stream's position does not move.
      this.contentType = new DerInputStream(contentType.toByteArray()).getOID();

      if (oldStyle) {

        // Content is DATA (an octet string)
        this.content = datum[1];
      } else {

        // Content is (ANY), parsed as per contentType
        if (datum.length > 1) {
          DerValue content = datum[1];
          DerInputStream in1 = new DerInputStream(content.toByteArray());

          // "content" is an OPTIONAL field, and the context specific tag
          // is specified as EXPLICIT.
          this.content = in1.getSet(1, true)[0];
        }
      }
    } catch (IOException e) {
      // Checked IOExceptions are rethrown without being declared, so callers see them even though
      // no throws clause is present.
      throw rethrow(e);
    }
  }

  public DerValue getContent() {
      return content;
  }

  /**
   * Returns the content type.
   */
  public ObjectIdentifier getContentType() {
      return contentType;
  }

  /**
   * Returns the content as a byte array,
   * for those ContentInfo types where that is appropriate.
   *
   * @return inner bytes of the content, or null if there is no content
   */
  public byte[] getData() {
    try {
      // Only DATA, its alternate OID and TSTInfo count as data here; any other type throws.
      if (!contentType.equals((Object) dataOid) &&
          !contentType.equals((Object) dataOidAlt) &&
          !contentType.equals((Object) tstInfoOid)) {
        throw new IOException("content type is not DATA: " + contentType);
      }

      if (content == null) {
        return null;
      }

      return content.getOctetString();

    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public void encode(DerOutputStream out) {
    try {
      DerOutputStream temp = new DerOutputStream();
      temp.putOID(this.contentType);
      if (content != null) {
          DerOutputStream contentOut = new DerOutputStream();
          content.encode(contentOut);
          // Writes the content inside a context-specific [0] wrapper, matching the explicit tag
          // that the parsing constructor removes.
          temp.putDerValue(
              new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0), contentOut.toByteArray()));
      }
      out.write(DerValue.tag_Sequence, temp);
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * Returns bytes for content[0]
   */
  public byte[] getContentOctets() {
    if (content == null) {
        return null;
    }

    // "content" is an OPTIONAL field, and the context specific tag
    // is specified as EXPLICIT; need to return the inner bytes.
    try {
      return (new DerInputStream(content.toByteArray())).getOctetString();
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * Returns a printable representation of the ContentInfo.
   */
  public String toString() {
    String out;
    out = ("Content Info Sequence\n");
    out +=("\tContent type: " + contentType + "\n");
    out +=("\tContent: " + content);
    return out;
  }

  // throws the given exception unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
