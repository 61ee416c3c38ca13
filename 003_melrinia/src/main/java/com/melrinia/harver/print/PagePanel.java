/*
 * Paints the PageScrollPane's preview page: a light gray backdrop with the page centred on it,
 * drawn from the page image or as a blank white sheet, and framed in black.
 */
package com.melrinia.harver.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

class PagePanel extends JPanel {
    final PageScrollPane scrollPane;
    PagePanel(PageScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    public void paint(Graphics g) {
        // Lays out the viewport before this panel's size is read for centring.
        scrollPane.getViewport().doLayout();

        Dimension size = getSize();
        int w = size.width;
        int h = size.height;

        g.setColor(Color.lightGray);
        g.fillRect(0, 0, w, h);
        // Centres the page and clamps at zero when the panel is smaller than the page. A panel 800
        // wide with a 594 wide page shifts it right by 103.
        g.translate(Math.max((w - scrollPane.pageWidth) / 2, 0),
                        Math.max((h - scrollPane.pageHeight) / 2, 0));

        if (scrollPane.pageImage == null) {
            g.setColor(Color.white);
            g.clearRect(0, 0, scrollPane.pageWidth, scrollPane.pageHeight);
            g.fillRect(0, 0, scrollPane.pageWidth, scrollPane.pageHeight);
        } else {
            g.drawImage(scrollPane.pageImage, 0, 0, this);
        }

        g.setColor(Color.black);
        // Width and height minus one keep the frame inside the page area.
        g.drawRect(0, 0, scrollPane.pageWidth - 1, scrollPane.pageHeight - 1);
    }

    public Dimension getPreferredSize() {
        return new Dimension(scrollPane.pageWidth, scrollPane.pageHeight);
    }
}
