package com.melrinia.security.pkix.cms;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractWrappedDecoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a set of SignerInfo elements with the SignerInfo template and wraps the result in a
 * SignerInfos.
 */
final class SignerInfoParser extends AbstractWrappedDecoder {
  
  /** Creates new SignerInfoParser */
  public SignerInfoParser() {
    super(SignerInfo.DECODER);
  }
  
  @Override
  public final TaggedEncodable decode(Asn1Tag tag, InputStream input) 
    throws DecodingException, IOException {

    // The registry must yield an TaggedValueSet; any other result makes this cast fail.
    TaggedValueSet value = 
        (TaggedValueSet) delegate.decode(tag, input);
    
    // Wrap the decoded set into a SignerInfos.
    return new SignerInfos(value);
  }
}
