/*
 * Mouse listener on a DateInput that toggles its date picker on a click. A visible popup is
 * hidden; otherwise the picker opens at the date parsed from the field's text. Clicks on a
 * disabled owner are ignored, and the other mouse events do nothing.
 */
package com.melrinia.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

class DateFieldMouseListener implements MouseListener
{
    final DateInput owner;

    DateFieldMouseListener(DateInput owner)
    {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e)
    {
        if(!owner.isEnabled())
            return;

        if(!owner.isPopupVisible())
        {
            String dateStr = owner.field.getText();
            Date date;
            try
            {
                date = owner.format.parse(dateStr);
            }
            catch(Exception ex)
            {
                // Any parse failure, including unparseable text, falls back to the current date
                // and time.
                date = new Date();
            }

            DatePicker.show(date, owner);
        }
        else
        {
            owner.setPopupVisible(false);
        }
    }

    public void mouseEntered(MouseEvent e)
    {}

    public void mouseExited(MouseEvent e)
    {}

    public void mousePressed(MouseEvent e)
    {}

    public void mouseReleased(MouseEvent e)
    {}
}
