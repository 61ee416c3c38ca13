package com.melrinia.util;

/**
 * Encapsulates information about one possible value in an explicit tagged node.
 */
public class TagSelector
{
  /**
   * The decoder used to process the contents of the explicit tagged node.
   */
  private final Decoder2 inner;
  
  /**
   * Negated tag selector - matches any tag nut not the one specified.
   */
  private final boolean negated;
  
  /**
   * The tag to match, or {@code null} if this tag selector matches any tag.
   */
  private final Asn1Tag tag;
  
  /**
   * Set through markMatched once a tag has been matched to this selector.
   */
  private boolean matched;
  private TaggedEncodable child;
  
  public TagSelector(Asn1Tag tag, Decoder2 inner, boolean negated)
  {
    this.inner = inner;
    this.negated = negated;
    this.tag = tag;
  }
  
  /**
   * Selector carrying a prebuilt alternative; it is never negated.
   */
  public TagSelector(Asn1Tag tag, Decoder2 inner, TaggedEncodable child)
  {
    this.inner = inner;
    this.child = child;
    negated = false;
    this.tag = tag;
  }
  
  final void markMatched()
  {
    matched = true;
  }
  
  final boolean isMatched()
  {
    return matched;
  }
  
  public boolean isNegated()
  {
    return negated;
  }
  
  /**
   * @return the tag, or {@code null} if it's undefined
   */
  public Asn1Tag getTag()
  {
    return tag;
  }
  
  /**
   * Matches an ASN.1 tag to the one represented by this selector instance.
   * 
   * @param   tag   the tag to match
   * @return  {@code true}, if the selector matches the tag,
   *          {@code false} otherwise
   */
  public boolean matches(Asn1Tag tag)
  {
    // With no fixed tag, the inner decoder decides which tags it accepts. The negated flag is not
    // applied here.
    if (this.tag == null) {
      // Any tag
      return inner.matchesTag(tag);
    }
    
    return this.tag.equals(tag);
  }
  
  public Decoder2 getInner()
  {
    return inner;
  }
  
  public TaggedEncodable getAlternative()
  {
    return child;
  }
}
