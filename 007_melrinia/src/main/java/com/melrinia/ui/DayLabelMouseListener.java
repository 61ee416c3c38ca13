package com.melrinia.ui;

import com.melrinia.util.AppConfig;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

import javax.swing.JLabel;

/**
 * Слушатель мыши, установленный на метку календаря с числом месяца.
 * 
 * <br><br>
 * Подсвечивает метку под курсором, а по щелчку записывает выбранный день
 * в поле даты и закрывает {@link CalendarPopup}.
 *
 */
class DayLabelMouseListener implements MouseListener
{
    // Для выделения объекта, над которым находится курсор мыши,
    // слушателю нужна ссылка на инстанцию CalendarPopup.
    //
    final CalendarPopup popup;
    
    // Исходный фон метки, восстанавливаемый при уходе курсора.
    //
    private Color originalBackground;
    
    // Цвет, используемый для указания дня, с которым работает курсор.
    // 
    private Color highlightColor;
    
    DayLabelMouseListener(CalendarPopup popup)
    {
        this.popup = popup;
        
        // The theme's primary control color is used as the highlight color.
        //
        this.highlightColor = AppConfig.getCurrent().getPrimaryControl();
    }
    
  
    public void mouseClicked(MouseEvent me)
    {
        JLabel label = (JLabel)me.getSource();
        
        // The cursor type marks which labels are selectable days. Labels with any other cursor
        // ignore clicks and hover.
        if (label.getCursor().getType() != Cursor.HAND_CURSOR)
        {
            // Only labels with the hand cursor are selectable days.
            //
            return;
        }
        
        // The label's component name must hold the day-of-month number as a plain integer.
        int day = Integer.parseInt(label.getName());
        
        this.popup.calendar.set(Calendar.DATE, day);

        // Put the formatted selected date into the date field, keeping
        // the old value for the change notification.
        //
        String newPickValue = this.popup.dateFormat.format(this.popup.calendar.getTime());
        
        // The previous field text is captured before setText, so listeners receive both the old
        // value and the new one.
        String spill = this.popup.dateField.getText();
        
        this.popup.dateField.setText(newPickValue);
     
        if ( this.popup.dateField instanceof DateField )
        {
            ((DateField)this.popup.dateField).fireDateChanged(spill, newPickValue);
        }

        // The AWT listener is removed before the popup is hidden, so it no longer reacts once the
        // popup is closed.
        Toolkit.getDefaultToolkit().removeAWTEventListener(this.popup.awtListener);
        
        this.popup.popupWindow.hide();
    }

    
    public void mousePressed(MouseEvent me) { }

    
    public void mouseReleased(MouseEvent me) { }

    
    public void mouseEntered(MouseEvent me)
    {
        JLabel label = (JLabel)me.getSource();
        
        if (label.getCursor().getType() != Cursor.HAND_CURSOR)
        {
            return;
        }
        
        // Save the color for this day's label, as we will want to
        // restore it the next time it is "exited".
        //
        this.originalBackground = label.getBackground();
        
        label.setBackground(this.highlightColor);
    }

    
    public void mouseExited(MouseEvent me)
    {
        JLabel label = (JLabel)me.getSource();
        
        // This runs without the cursor check, so leaving an unselectable label restores whatever
        // color was saved last, which is null if no day has been entered yet.
        label.setBackground(this.originalBackground);
    }
}
