package com.melrinia.util;

import java.awt.Graphics;

import javax.swing.JSplitPane;

public class FrameSplitPane extends JSplitPane {
    /**
     * Задано ли отложенное положение разделителя?
     */
    private boolean pendingLocation = false;
    /**
     * Положение разделителя в долях от размера панели.
     */
    private double proportionalLocation = -1;
    /**
     * Панель уже была отрисована?
     */
    private boolean laidOut = false;

    /**
     * Конструктор - сплиттер для фрэйма.
     * @param newOrientation
     * @param newContinuousLayout
     */
    public FrameSplitPane(int newOrientation, boolean newContinuousLayout) {
        super(newOrientation, newContinuousLayout);
        // The toggleFocus action is removed from the parent action map, not from this pane's own
        // map.
        this.getActionMap().getParent().remove("toggleFocus");
    }

    /**
     * Установка положения разделителя в долях от размера панели.
     * До первой отрисовки значение запоминается.
     * @param proportionalLocation
     */
    @Override
    public void setDividerLocation(double proportionalLocation) {
        // Before the first paint the pane has no size, so a proportion applied now would place the
        // divider wrongly; it is stored and applied in paint instead.
        if (!laidOut) {
            pendingLocation = true;
            this.proportionalLocation = proportionalLocation;
        } else {
            super.setDividerLocation(proportionalLocation);
        }
    }

    /**
     * Получение текущего положения разделителя в пикселах.
     * @return
     */
    @Override
    public int getDividerLocation() {
        int location = super.getDividerLocation();
        // Если положение ещё не задано, оно вычисляется из запомненной
        // доли высоты/ширины панели
        if (location <= 0 && pendingLocation && !laidOut) {
            return (int) (((getOrientation() == VERTICAL_SPLIT) ?
                    (getHeight() - getDividerSize()) : getWidth() - getDividerSize()) *
                    proportionalLocation);
        } else {
            return (location);
        }
    }

    /**
     * Переопределение отрисовщика.
     * При первой отрисовке применяет запомненное положение
     * разделителя, а затем отрисовывает сам себя.
     * @param g
     */
    @Override
    public void paint(Graphics g) {
        // The first paint applies the stored proportion before painting, once sizes are known.
        if (!laidOut) {
            if (pendingLocation) {
                super.setDividerLocation(proportionalLocation);
            }
            laidOut = true;
        }
        super.paint(g);
    }
}
