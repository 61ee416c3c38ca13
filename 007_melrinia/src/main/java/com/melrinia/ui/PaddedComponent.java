/*
 * Button label panel that reports six pixels more height than the superclass computes, for both
 * its preferred and its minimum size.
 */
package com.melrinia.ui;

import java.awt.Dimension;

final class PaddedComponent extends ButtonLabelPanel
{
  PaddedComponent(String text)
  { super( text );
  }
  public Dimension getPreferredSize()
  { return addPadding(super.getPreferredSize());
  }
  public Dimension getMinimumSize()
  { return addPadding(super.getMinimumSize());
  }
  // Adds 6 pixels of extra height
  private Dimension addPadding(Dimension size)
  { size.height += 6; return size; 
  }
  
}
