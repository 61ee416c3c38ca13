/*
 * Holds a sequence of GeneralName entries and guards against dropping below one element. The
 * public constructor starts with one entry, removing the only remaining entry throws, and clear
 * always throws. decode turns BER bytes into an instance through TEMPLATE and maps decoding
 * failures to PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.ConstructedSequence;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;

public class GeneralNames extends ConstructedSequence {


  public static final Decoder2 TEMPLATE = new TaggedDecoder();

  GeneralNames(ASN1Sequence sequence) {
    super(sequence, GeneralNames.class);
  }

  public GeneralNames(GeneralName initial)
  {
    super(GeneralNames.class);
    debug("initial = " + initial);
    add(initial);
  }



  @Override
  public void removeAt(int index){
    debug("INDEX = " + index);
    // The size is checked whatever the index. With two elements, one removal succeeds and a second
    // throws IllegalStateException.
    if (elements.size() == 1)
      throw new IllegalStateException("Must contain at least 1 element");
    super.removeAt(index);
  }

  @Override
  public void clear(){   
    throw new IllegalStateException("Must contain at least 1 element");
  }

  @Override
  public String toString() {
    return "GeneralNames [sequence=" + elements + "]";
  }


  public static GeneralNames decode(byte[] encoded)
      throws PKIXException {
    try {
      return (GeneralNames) BerUtil.decode(TEMPLATE, encoded);
    } catch (DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }
}
