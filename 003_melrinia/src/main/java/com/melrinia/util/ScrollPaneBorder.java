package com.melrinia.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.plaf.UIResource;

public class ScrollPaneBorder extends ComponentBorder implements UIResource {

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        super.paintBorder(((JScrollPane) c).getViewport().getView(), g, x, y, w, h);
    }
}
