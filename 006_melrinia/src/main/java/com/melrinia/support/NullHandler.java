/*
 * Slot handler that holds nothing. fetch always returns null, store discards its value, and
 * clearSlot resets a set slot to null.
 */
package com.melrinia.support;

public class NullHandler extends SlotHandler
{
  public NullHandler()
  { super( 0, null );
  }

  public void clearSlot( Slot s, AccessContext ctx)
  { if( s != null && s.isSet())
    { s.set(( Object )null);
    }
  }

  public Object fetch( AccessContext ctx)
  { return null;
  }

  public void store( Object value, AccessContext ctx)
  {
  }

}
