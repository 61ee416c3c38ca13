package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.Asn1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * wrapper class.
 */
public final class EncodedWrapper extends EncodableBase {
  /** tag. */
  private final Asn1Tag algorithm;
  /** object. */
  private final TaggedEncodable content;

  /**
   * wraps a value under the given tag.
   * 
   * @param digestAlgorithm tag used for encoding
   * @param data wrapped value
   */
  public EncodedWrapper(Asn1Tag digestAlgorithm, TaggedEncodable data) {
    this.algorithm = digestAlgorithm;
    this.content = data;
  }

  /**
   * wraps a value under its own tag.
   * 
   * @param data wrapped value
   */
  public EncodedWrapper(TaggedEncodable data) {
    this.algorithm = data.getTag();
    this.content = data;
  }

  /**
   * returns the tag of the wrapped value.
   * 
   * @return tag
   */
  @Override
  public Asn1Tag getTag() {
    return this.algorithm;
  }

  /**
   * returns the wrapped value.
   * 
   * @return wrapped value
   */
  public TaggedEncodable getContent() {
    return this.content;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encode(OutputStream s) throws IOException {
    // The stored tag, not the content's own, is passed down, so a value decoded under an explicit
    // choice tag is written back under that same tag.
    content.encode(algorithm, s);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encode(Asn1Tag alg, OutputStream stream) throws IOException {
    // Encoding under any tag other than the one this wrapper holds is refused; the caller cannot
    // retag a wrapped value.
    Asn1Assert.assertTrue(alg.equals(algorithm));
    content.encode(algorithm, stream);
  }

  /**
   * choice.
   */
  public static final class AsnChoice implements Decoder2 {
    /** alternative. */
    private final List
        alternatives = new ArrayList();

    /**
     * add an encoder to the list of alternatives (choice).
     * 
     * @param o handler to add to the list
     */
    public void addAlternative(Decoder2 o) {
      alternatives.add(new Alternative(o));
    }

    /**
     * add an encoder to the list of alternatives (choice).
     * 
     * @param tag
     *          tag of alternative, if tag type is differ to using tag type
     * @param o
     *          handler to add to the list
     */
    public void addAlternative(Asn1Tag tag, Decoder2 o) {
      alternatives.add(new Alternative(tag, o));
    }

    /**
     * returns number of alternatives in a choice.
     * 
     * @return number of alternatives
     */
    private int size() {
      return this.alternatives.size();
    }

    /**
     * returns an alternative by the specified index.
     * 
     * @param index the value
     * @return the codec of the alternative
     */
    private Decoder2 getAlternative(int index) {
      return ((Alternative)this.alternatives.get(index)).getAlternative();
    }

    /**
     * returns a tag element for the appropriate alternative.
     * 
     * @param index the value
     * @return tag element for the appropriate alternative (tag may be absent)
     */
    private Asn1Tag getTag(int index) {
      return ((Alternative)this.alternatives.get(index)).getTag();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesTag(Asn1Tag tag) {
      int size = size();
      for (int i = 0; i < size; i++) {
        Asn1Tag tmpTag;
        // An alternative added without a tag is matched by asking its codec; one added with a tag
        // is matched by tag equality alone and its codec is never consulted.
        if ((tmpTag = getTag(i)) == null) {
          Decoder2 alternate;
          if ((alternate = getAlternative(i)).matchesTag(tag)) {
            return true;
          }
        } else if (tmpTag.equals(tag)) {
          return true;
        }
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaggedEncodable decode(InputStream stream) throws DecodingException,
        IOException {
      Asn1Object header;
      Asn1Tag tag = (header = Asn1Object.decodeFrom(stream)).getTag();
      int size = size();
      // Alternatives are tried in insertion order and the first match wins, so an untagged
      // alternative added early can shadow a later tagged one with the same tag.
      for (int i = 0; i < size; i++) {
        if (getTag(i) == null) {
          if (getAlternative(i).matchesTag(tag)) {
            return new EncodedWrapper(getAlternative(i)
                .decode(stream));
          }
        } else if (getTag(i).equals(tag)) {
          // A tagged alternative is decoded under the choice tag and rewrapped with it, so
          // re-encoding reproduces the tag read from the stream.
          TaggedEncodable v = getAlternative(i).decode(getTag(i),
              stream);
          return new EncodedWrapper(getTag(i), v);
        }
      }
      // No matching alternative, including an empty choice, ends in this exception.
      throw new DecodingException("Decoding error ASN1Choice");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream s) throws DecodingException,
        IOException {
      // The requested tag is ignored; a choice always reads its own header from the stream.
      return decode(s);
    }

    /** for [n] decoding. */
    static final class Alternative {
      /** alternate asn codec. */
      private final Decoder2 alternative;
      /** tag type. */
      private Asn1Tag tag;

      /**
       * create a new alternative for a choice (w/o tag).
       * 
       * @param value the value
       */
      public Alternative(Decoder2 value) {
        this.alternative = value;
      }

      /**
       * create a new alternative for a choice (w/ tag).
       * 
       * @param tag
       *          tag of alternative, if tag type is differ to using tag type
       * @param value
       *          the value
       */
      public Alternative(Asn1Tag tag, Decoder2 value) {
        this.alternative = value;
        this.tag = tag;
      }

      /**
       * returns alternative.
       * 
       * @return the alternative
       */
      public Decoder2 getAlternative() {
        return this.alternative;
      }

      /**
       * returns tag element for the apropriate alternative.
       * 
       * @return tag (may be absent)
       */
      public Asn1Tag getTag() {
        return tag;
      }
    }
  }
}
