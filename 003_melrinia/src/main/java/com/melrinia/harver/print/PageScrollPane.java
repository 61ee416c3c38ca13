package com.melrinia.harver.print;

import java.awt.Image;

import javax.swing.JScrollPane;

/**
 * The preview's canvas: a scroll pane over a PagePanel, which paints the current page image (or a
 * blank sheet) at the page size set here.
 */
class PageScrollPane extends JScrollPane {
    int pageWidth = OffscreenPrintJob.PAGE_WIDTH;
    int pageHeight = OffscreenPrintJob.PAGE_HEIGHT;
    Image pageImage;

    PageScrollPane() {
        setViewportView(new PagePanel(this));
    }

    void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        getViewport().getView().revalidate();
        repaint();
    }

    void setPageImage(Image image) {
        pageImage = image;
        repaint();
    }
}
