package com.melrinia.registrator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList + cursor
 */
public class CursorList extends ArrayList {
  private int cursor = 0; // current element position in the list

  /**
   * Constructor. Fill list with objects
   *
   * @param c objects to fill
   */
  public CursorList (Collection c) {
    super(c);
  }

  /**
   * Current element.
   *
   * @return element at the cursor
   */
  public Object current () {
    return get(cursor);
  }

  /**
   * Next element. When at the end of the list its null!
   *
   * @return element after the cursor
   */
  public Object peekNext () {
    // Returns null when the cursor is on or past the last element.
    return cursor < size() - 1 ? get(cursor + 1) : null;
  }

  /**
   * Previous element. When at the beginning of the list its null!
   *
   * @return element before the cursor
   */
  public Object peekPrevious () {
    return cursor != 0 ? get(cursor - 1) : null;
  }

  /**
   * Step one element forward. When at the end - do nothing. 
   * 
   * @return current element
   */
  public Object next () {
    // Returns the element at the cursor and then moves forward, so the cursor may reach size(),
    // after which current() throws.
    return cursor != size() ? get(cursor++) : null;
  }
  
  /**
   * Step one element back. When at the beginning - do nothing.
   *
   * @return current element
   */
  public Object previous () {
    // Returns the element at the cursor and then moves back.
    return cursor != 0 ? get(cursor--) : null;
  }

  /**
   * @return cursor offset
   */
  public int getCursor() {
    return cursor;
  }

  /**
   * Set cursor offset
   * @param cursor offset
   */
  public void setCursor ( int cursor ) {
    // No range check is made; an out-of-range offset fails on the next access.
    this.cursor = cursor;
  }

  /**
   * Set current value
   * @param value value
   */
  public void setCurrent ( Object value ) {
    set ( cursor, value );
  }
}
