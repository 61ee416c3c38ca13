/*
 * Wraps one of three values: a SEQUENCE, an INTEGER or a text string. An int records which one it
 * is. Only the of* factories can reach the private constructor, and they pass 1, 2 or 3, so the
 * choice is always one of the three constants. getTag reports the wrapped type's universal tag,
 * and encode writes the wrapped value as it is.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.asn1.ASN1Text;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive2;

import java.io.IOException;
import java.io.OutputStream;

public class TaggedChoice extends TaggedPrimitive2
{
  public static final int STRUCTURE_CHOICE = 1;
  public static final int INTEGER_CHOICE = 2;
  public static final int TEXT_CHOICE = 3;
  private final int choice;
  public static final Decoder2 DECODER = 
  new TaggedChoiceDecoder();

  /**
   * The constructor is private, so the choice value can only come from a factory method.
   */
  private TaggedChoice(int choice, TaggedEncodable wrapped) {
    super(TaggedChoice.class, wrapped);
    this.choice = choice;
  }

  public int getChoice() {
    return this.choice;
  }

  /**
   * Each as* accessor casts without checking the choice. For example, asInteger on a choice-1
   * instance throws ClassCastException.
   */
  public ASN1Sequence asSequence() {
    return (ASN1Sequence)this.wrapped;
  }

  public AsnInteger asInteger() {
    return (AsnInteger)this.wrapped;
  }

    public ASN1Text asText() {
        return (ASN1Text) this.wrapped;
    }

  public static TaggedChoice ofSequence(ASN1Sequence content) {
    return new TaggedChoice(1, content);
  }

  public static TaggedChoice ofInteger(AsnInteger content) {
    return new TaggedChoice(2, content);
  }

    public static TaggedChoice ofText(ASN1Text content) {
        return new TaggedChoice(3, content);
    }

  @Override
  public Asn1Tag getTag() {
    // The literals 1 and 2 match STRUCTURE_CHOICE and INTEGER_CHOICE.
    if (this.choice == 1) return ASN1Sequence.TAG;
    if (this.choice == 2) return AsnInteger.TAG;
    // The fall-through is only valid for TEXT_CHOICE (3), and the assertion checks that.
    Asn1Assert.assertTrue(this.choice == 3);
        return ASN1Text.TAG;
    }

  public static TaggedChoice fromBytes(byte[] content) throws PKIXException {
    try {
      return (TaggedChoice)BerUtil.decode(DECODER, content);
    } catch (DecodingException e) {
      throw new PKIXException(2, e);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream stream) throws IOException
  {
    // The tag argument is ignored. The wrapped value is written through its own single-argument
    // encode, so no outer tag is added.
    this.wrapped.encode(stream);
  }
}
