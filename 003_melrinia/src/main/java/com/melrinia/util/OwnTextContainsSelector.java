/*
 * Selector test that lower-cases the node's own text and checks whether it contains the search
 * text.
 */
package com.melrinia.util;

/**
 * Matches elements whose own text contains the given text, ignoring case.
 */
public final class OwnTextContainsSelector extends ItemComparator
{
  private String searchText;

  public OwnTextContainsSelector(String text)
  {
    super();
    // Stored lower-cased once, so compare only lower-cases the node text; a null text throws
    // NullPointerException.
    this.searchText = text.toLowerCase();
  }

  @Override
  public boolean compare(HtmlElement root, HtmlElement node)
  {
    String text = node.ownText();
    text = text.toLowerCase();
    return text.contains(this.searchText);
  }

  @Override
  public String toString()
  {
    return String.format(":containsOwn(%s", this.searchText);
  }

}
