/*
 * Keeps a list of AttributeTypeAndValue entries non-empty. The public constructor starts with one
 * required entry, removeAva refuses to remove the last one, and removeAllElements always throws.
 * The package-private constructor is used by RdnDecoder, which checks for emptiness first.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.security.asn1.Asn1Set;
import com.melrinia.security.pkix.primitive.ElementList;
import com.melrinia.security.pkix.utils.PKIXUtils;

public class RelativeDistinguishedName extends ElementList {

  public static final Decoder2 TEMPLATE = new RdnDecoder();

  public RelativeDistinguishedName(AttributeTypeAndValue ava) {
    super(RelativeDistinguishedName.class);
    PKIXUtils.verifyNotNull(ava);
    addElement(ava);
  }

  RelativeDistinguishedName(Asn1Set sequence) {
    super(sequence, RelativeDistinguishedName.class);
  }

  public void removeAva(int index) {
    // For example, with one entry removeAva(0) throws and the size stays 1, while with two entries
    // the entry at index is removed.
    if (elements.size() == 1) { 
      throw new IllegalStateException("RDN must have at least 1 element.");
    }
    elements.remove(index);
  }

  @Override
  public void removeAllElements() {
    throw new IllegalStateException("Must contain at least 1 element");
  }

  @Override
  public String toString() {
    return "RDN [avas=" + elements + "]";
  }

}
