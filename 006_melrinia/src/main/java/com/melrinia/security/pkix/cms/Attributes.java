/*
 * Holds a CMS SET OF Attribute as an element list. Callers build it empty, and the package builds
 * it from an already decoded tagged value set. TEMPLATE decodes it.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.ElementList;

public class Attributes extends ElementList<Attribute>
{
  // Attributes ::= SET OF Attribute

  public Attributes()
  {
    super(Attributes.class);
  }

  Attributes(TaggedValueSet elements)
  {
    super(elements, Attributes.class);
  }

  public static final Decoder2 TEMPLATE = new AttributeTemplate();

  @Override
  public String toString()
  {
    return "Attributes [set=" + this.elements + "]";
  }
}
