/*
 * Holds the RecipientInfos SET, which must keep at least one element. The public constructor needs
 * a first element, clearing is always refused, and a single removal is refused when only one
 * element is left.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.SequenceBase;

public class RecipientInfos extends SequenceBase
{
  // RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo

  public RecipientInfos(RecipientInfo firstElement)
  {
    super(RecipientInfos.class);

    addElement(firstElement);
  }

  RecipientInfos(TaggedValueSet elements)
  {
    super(elements, RecipientInfos.class);
  }

  public static final Decoder2 TEMPLATE = new RecipientInfoDecoder2();

  @Override
  public void removeAllElements()
  {
    throw new IllegalStateException("Must contain at least 1 element");
  }

  @Override
  public void removeElementAt(int index)
  {
    // Size is checked before removing, so a set of 2 drops to 1 and then stops; an out-of-range
    // index is left to removeAt.
    if (this.elements.size() == 1)
    {
      throw new IllegalStateException("Must contain at least 1 element");
    }

    this.elements.removeAt(index);
  }

  @Override
  public String toString()
  {
    return "RecipientInfos [set=" + this.elements + "]";
  }
}
