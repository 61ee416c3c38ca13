package com.melrinia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A list of Element2 whose bulk methods apply to every element in list order; mutators return this
 * for chaining.
 */
public class ElementList extends ArrayList<Element2> {
  public ElementList() {
    super();
  }

  public ElementList(int initialCapacity) {
    super(initialCapacity);
  }

  public ElementList(Collection<Element2> elements) {
    super(elements);
  }

  public ElementList(List<Element2> elements) {
    super(elements);
  }

  /**
   * Arrays.asList wraps the array and ArrayList copies it, so later changes to the array do not
   * reach the list.
   */
  public ElementList(Element2... elements) {
    super(Arrays.asList(elements));
  }

  /**
   * Creates a list holding a copy of each element.
   *
   * @return the copied list
   */
  public ElementList deepCopy() {
    // Presized to this list's size; every element goes through its own copy.
    ElementList copy = new ElementList(size());
    for (Element2 element : this)
      copy.add(element.copy());
    return copy;
  }

  /**
   * Get an attribute value by key from the first matched element. If no elements match the
   * key, returns an empty string.
   *
   * @param key Attribute key
   * @return The attribute value from the first matched element, or empty string.
   */
  public String getAttr(String key) {
    // A missing key gives "" rather than null; hasAttr tells whether any element has it.
    for (Element2 element : this) {
      if (element.hasAttr(key))
        return element.getAttr(key);
    }
    return "";
  }

  public boolean hasAttr(String name) {
    for (Element2 element : this) {
      if ( element.hasAttr(name) )
        return true;
    }
    return false;
  }

  /**
   * Sets an attribute on all matched elements.
   * @param attributeKey attribute key
   * @param attributeValue attribute value
   */
  public ElementList setAttr(String attributeKey, String attributeValue) {
    for (Element2 element : this) {
      element.setAttr(attributeKey, attributeValue);
    }
    return this;
  }

  /**
   * Removes an attribute from every matched element.
   * @param attributeKey The attribute to remove.
   * @return this (for chaining)
   */
  public ElementList removeAttr(String attributeKey) {
    for (Element2 element : this) {
      element.removeAttr(attributeKey);
    }
    return this;
  }

  public ElementList before(String html) {
    for (Element2 element : this) {
      element.before(html);
    }
    return this;
  }

  public ElementList after(String html) {
    for (Element2 element : this) {
      element.after(html);
    }
    return this;
  }

  public ElementList wrap(String html) {
    for (Element2 element : this)
      element.wrap(html);
    return this;
  }

  /**
   * Get the class names of all the elements, joined with spaces.
   *
   * @return combined class names
   */
  public String classNames() {
    // The space goes in only once text exists. An empty first entry adds no leading space, but an
    // empty later entry leaves a double space.
    StringBuilder classNames = new StringBuilder();
    for (Element2 element : this) {
      if (classNames.length() != 0)
        classNames.append(" ");
      classNames.append(element.classNames());
    }

    return classNames.toString();
  }

  /**
   * Determine if any of the matched elements have this class name.
   * @param className class name to check for
   * @return true if any do, false if none do
   */
  public boolean hasClass(String className) {
    for (Element2 element : this) {
      if (element.hasClass(className))
        return true;
    }
    return false;
  }

  /** Returns the text of the first element, or an empty string when the list is empty. */
  public String firstText() {
    if (size() > 0)
      return first().getText();
    return "";
  }

  public ElementList updateAll(String value) {
    for (Element2 element : this) {
      element.update(value);
    }
    return this;
  }

  public boolean anyHasFlag() {
    for (Element2 element : this) {
      if (element.hasFlag())
        return true;
    }
    return false;
  }

  /**
   * Get the HTML contents of all elements, joined with newlines.
   * @return html
   */
  public String html() {
    StringBuilder sb = new StringBuilder();
    for (Element2 element : this) {
      // Same rule as classNames: a newline goes in only after some text.
      if (sb.length() != 0)
        sb.append("\n");
      sb.append(element.html());
    }
    return sb.toString();
  }

  /**
   * Get the outer HTML of all elements, joined with newlines.
   * @return outer html
   */
  public String outerHtml() {
    StringBuilder sb = new StringBuilder();
    for (Element2 element : this) {
      if (sb.length() != 0)
        sb.append("\n");
      sb.append(element.outerHtml());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return outerHtml();
  }

  public ElementList setValue(String value) {
    for (Element2 element : this) {
      element.setValue(value);
    }
    return this;
  }

  public ElementList appendTo(String html) {
    for (Element2 element : this) {
      element.appendTo(html);
    }
    return this;
  }

  public ElementList prependTo(String html) {
    for (Element2 element : this) {
      element.prependTo(html);
    }
    return this;
  }

  public ElementList wrapInner(String html) {
    for (Element2 element : this) {
      element.wrapInner(html);
    }
    return this;
  }

  public ElementList insertBefore(String html) {
    for (Element2 element : this) {
      element.insertBefore(html);
    }
    return this;
  }

  public ElementList insertAfter(String html) {
    for (Element2 element : this) {
      element.insertAfter(html);
    }
    return this;
  }

  /**
   * Set the text of every matched element.
   * @param text text content to set
   * @return this element list, for chaining
   */
  public ElementList setText(String text) {
    // A null text fails before any element changes, so the list is never half updated.
    Preconditions.checkNotNull(text);

    for (Element2 element : this) {
      element.setText(text);
    }
    return this;
  }

  public ElementList unwrap() {
    for (Element2 element: this) {
      element.unwrap();
    }
    return this;
  }

  public ElementList removeAllChildren() {
    for (Element2 element : this) {
      element.removeAllChildren();
    }
    return this;
  }

  public ElementList detach() {
    for (Element2 element: this) {
      element.detach();
    }
    return this;
  }

  public ElementList select(String query) {
    return SelectorQuery.selectAll(query, this);
  }

  public ElementList filterBy(String query) {
    return SelectorQuery.difference(this, SelectorQuery.selectAll(query, this));
  }

  /** Creates a new ElementList holding only the element at the given index.
   * @param idx Index of the element
   * @return New ElementList, empty if the index is out of range */
  public ElementList subset(int idx) {
    return this.size()>idx ? new ElementList((Element2)this.get(idx)) : new ElementList();
  }

  /**
   * Test if any of the matched elements match the supplied query.
   * @param query A selector
   * @return true if at least one element in the list matches the query.
   */
  public boolean matches(String query) {
    return !select(query).isEmpty();
  }

  public ElementList siblings() {
    // The linked set drops siblings shared by several elements and keeps first-seen order.
    HashSet<Element2> siblings = new LinkedHashSet<Element2>();
    for (Element2 el: this) {
      siblings.addAll(el.siblings());
    }
    return new ElementList(siblings);
  }

  public Element2 first() {
    // Returns null rather than throwing on an empty list; last behaves the same.
    return isEmpty() ? null : get(0);
  }

  public Element2 last() {
    return isEmpty() ? null : get(size() - 1);
  }

  /** Passes every element of this list to a visitor built from the given listener. */
  public ElementList filter(ItemChangeListener listener) {
    // The null check runs before the visitor is built, so a null listener fails without visiting
    // anything.
    Preconditions.checkNotNull(listener);

    DomVisitor eventListener = new DomVisitor(listener);
    for (Element2 elem : this)
      eventListener.traverse(elem);
    return this;
  }

  /**
   * Collects the elements of this list that are data nodes.
   *
   * @return the nodes found.
   */
  public List<DataNode2> dataNodes() {
    ArrayList<DataNode2> dataNodeList = new ArrayList<DataNode2>();
    // Only elements of the list itself are tested; descendants are not searched.
    for (Element2 element : this) {
      if (element instanceof DataNode2) {
        dataNodeList.add((DataNode2) element);
      }
    }
    return dataNodeList;
  }

  @Override
  public Object clone() {
    // Returns a deep copy instead of ArrayList's shallow clone, still typed as Object.
    return this.deepCopy();
  }



}
