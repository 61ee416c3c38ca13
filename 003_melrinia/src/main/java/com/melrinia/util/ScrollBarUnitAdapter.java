package com.melrinia.util;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Простой класс адаптер, используемый для пересчета размера шага прокрутки scrollBar при изменении размера дочернего элемента вьюпорта
 *  ScrollBar.unitIncrement-количество пикселей на которое будет передвигаться ViewPort при нажатии на кнопку прокрутки
 */
final class ScrollBarUnitAdapter extends ComponentAdapter
{

    final JScrollPane scrollPane;

    ScrollBarUnitAdapter(JScrollPane scrollPane)
    {
        this.scrollPane = scrollPane;
    }

    @Override
    public void componentResized(ComponentEvent componentEvent)
    {
        Component view = scrollPane.getViewport().getView();
        // With no view in the viewport the step is left as it was.
        if (view != null)
        {
            int viewHeight = view.getHeight();
            // One step is a fiftieth of the view height, rounded down; a 1000-pixel view gives 20
            // pixels. Views under 50 pixels give a step of 0.
            int newScrollBarStepHeight = (viewHeight / 50);
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            scrollBar.setUnitIncrement(newScrollBarStepHeight);
        }
    }
}
