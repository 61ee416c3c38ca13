/*
 * Renders printed output into a single offscreen image instead of on a printer, so a page can be
 * drawn and then shown. getGraphics builds a fresh image sized from the page dimension times the
 * zoom factor. It clears that image to white and returns the shared ZoomGraphics wrapper around
 * the image's graphics, and getImage then returns what was drawn.
 */
package com.melrinia.harver.print;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;

class OffscreenPrintJob extends PrintJob {
    public static final int PAGE_WIDTH = 594;  // 210 mm

    public static final int PAGE_HEIGHT = 842; // 297 mm

    private Dimension pageSize = new Dimension(PAGE_WIDTH, PAGE_HEIGHT);
    private Image image;
    private Component component;
    private final ZoomGraphics scaler = new ZoomGraphics();

    /**
     * Create offscreen print job.
     */
    public OffscreenPrintJob(Component component) {
        this.component = component;
    }

    /**
     * Print job. All of prints will be shown on single sheet (image), and
     * sheet dimension can be set with setPageDimension() method.
     * Scaler can be zoomed with setScale() method.
     */
    public Graphics getGraphics() {
        // Each call replaces the previous image. For example, a 594 by 842 page at zoom 1.5 gives
        // an 891 by 1263 pixel image. getImage returns null until this has run.
        image = component.createImage((int)(pageSize.width * scaler.getZoom()),
                (int)(pageSize.height * scaler.getZoom()));
        Graphics g = image.getGraphics();
        scaler.setDelegate(g);
        scaler.setColor(Color.white);
        // The clear and fill use page units rather than pixels, and go through the scaler just as
        // the caller's drawing will.
        scaler.clearRect(0, 0, pageSize.width, pageSize.height);
        scaler.fillRect(0, 0, pageSize.width, pageSize.height);
        return scaler;
    }

    public synchronized void setScale(double scale) {
        scaler.setZoom(scale);
    }

    public synchronized double getScale() {
        return scaler.getZoom();
    }

    public Dimension getPageDimension() {
        return pageSize;
    }

    public void setPageDimension(Dimension pageSize) {
        this.pageSize = pageSize;
    }

    public void end() {
    }

    public boolean lastPageFirst() {
        return false;
    }

    /**
     * Fixed at 72 pixels per inch, whatever the zoom.
     */
    public int getPageResolution() {
        return 72;
    }

    public Image getImage() {
        return this.image;
    }
}
