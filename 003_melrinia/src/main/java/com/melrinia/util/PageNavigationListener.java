/*
 * Maps clicks on the calendar popup's arrow labels to navigate calls, passing direction 1 or -1
 * and a step mode.
 */
package com.melrinia.util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

class PageNavigationListener implements MouseListener
{
    /**
     * Popup whose navigate method each recognised click drives.
     */
    final CalendarPopup navigator;

    PageNavigationListener( CalendarPopup navigator)
    { this.navigator = navigator;
    }

    /**
     * Dispatches on the label text: single arrows step with mode 2, double arrows with mode 1;
     * other labels do nothing.
     */
    public void mouseClicked(MouseEvent e)
    { String code = (( JLabel) e.getComponent()).getText();
      // The cast requires this listener to be registered only on JLabels; single-arrow texts
      // include their spaces and must match exactly.
      if( " > ".equals( code))
      { navigator.navigate( 1, 2);
      }
      else if( " < ".equals( code))
      { navigator.navigate( -1, 2);
      }
      else if( ">>".equals( code))
      { navigator.navigate( 1, 1);
      }
     else if( "<<".equals( code))
     { navigator.navigate( -1, 1);
     }
    }
    /**
     * Other mouse events need no response.
     */
    public void mouseEntered(MouseEvent e)
    {
    }
    public void mouseExited(MouseEvent e)
    {
    }
    public void mousePressed(MouseEvent e)
    {
    }
    public void mouseReleased(MouseEvent e)
    {
    }
}
