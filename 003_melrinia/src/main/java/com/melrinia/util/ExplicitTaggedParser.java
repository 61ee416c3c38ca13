package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

public class ExplicitTaggedParser implements Decoder2 {
  private final Decoder2 delegate;
  private final Asn1Tag tag;

  public ExplicitTaggedParser(Asn1Tag tag, Decoder2 delegate) {
    this.delegate=delegate;
    this.tag = tag;
  }

  public boolean matchesTag(Asn1Tag candidate) {
    return tag.equals(candidate);
  }

  public TaggedEncodable decode(InputStream construct) throws DecodingException, IOException {
    return decode(tag,construct);
  }

  /**
   * Consumes the explicit wrapper header and then parses the inner value with the delegate. For
   * indefinite length, the next object must be end-of-contents. It is checked after the inner
   * value is read.
   */
  public TaggedEncodable decode(Asn1Tag tagParsed, InputStream construct) throws DecodingException, IOException {
    try {
      Asn1Object seq = new Asn1Object(construct);
      seq.checkTagAndForm(tagParsed,TagClass.CONSTRUCTED);
      // The result carries this parser's tag even when a different tag was passed in.
      TaggedEncodable result = new TaggedValue(tag,delegate.decode(construct));
      if (seq.getLength()==-1 && !(new Asn1Object(construct)).isEndOfContents()) {
        throw new DecodingException("No end-of-contents marker");
      }
      return result;
    }
    catch (DecodingException decodingException) {
      // Wraps decoding errors to add the ASN1Explicit context.
      throw new DecodingException(decodingException,"ASN1Explicit");
    }
  }
}
