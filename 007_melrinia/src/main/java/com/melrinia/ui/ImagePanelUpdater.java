/*
 * Rebuilds the dialog's bottom image label: any previous label is removed before the new one is
 * added `SOUTH`, so repeated runs never stack labels. The dialog is then sized to the label's
 * width while keeping its current minimum height, packed and fixed in size.
 */
package com.melrinia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

class ImagePanelUpdater implements Runnable {

    final ImportDialog frame;
    final Image banner;
    final String bannerTitle;

    ImagePanelUpdater(ImportDialog frame, Image banner, String bannerTitle) {
        this.frame = frame;
        this.banner = banner;
        this.bannerTitle = bannerTitle;
    }

    public void run() {
        if (frame.spareComponent != null) {
            frame.getContentPane().remove(frame.spareComponent);
        }
        frame.spareComponent = frame.createImageLabel(banner, bannerTitle);
        frame.getContentPane().add(frame.spareComponent, BorderLayout.SOUTH);
        frame.setMinimumSize(new Dimension(frame.spareComponent.getWidth(), frame.getMinimumSize().height));
        frame.setPreferredSize(new Dimension(frame.spareComponent.getWidth(), frame.getMinimumSize().height));
        frame.pack();
        frame.setResizable(false);
    }

}
