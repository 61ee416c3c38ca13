/*
 * Enumeration that yields all elements of the first enumeration, then those of the second whose
 * keys are absent from the owner's excluded table. It keeps one element of lookahead in current,
 * and nextElement returns the element fetched earlier.
 */
package com.melrinia.support;

import java.util.Enumeration;

class FilteredEnumeration implements Enumeration
{ Object current;
  final Enumeration first;
  final Enumeration second;
  final ExclusionFilter owner;

  FilteredEnumeration( ExclusionFilter owner, Enumeration first, Enumeration second)
  { this.owner = owner;
    this.first = first;
    this.second = second;
    current = null;
  }

  /**
   * The lookahead starts empty, so callers must call this before the first nextElement.
   */
  public boolean hasMoreElements()
  { if( current == null)
    { nextElement();
    }
    return current != null;
  }

  public Object nextElement()
  { Object temp = current;
    if( first.hasMoreElements())
    { current = first.nextElement();
    }
    else

    { current = null;
      while( current == null && second.hasMoreElements())

      { current = second.nextElement();
        if( owner.excluded.containsKey( current))
        { current = null;
        }
      }
    }
    return temp;
  }
}
