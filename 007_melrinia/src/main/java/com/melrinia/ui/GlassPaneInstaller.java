/*
 * Saves the frame's current glass pane in its owner, then installs a ShadowPanel in its place and
 * shows it.
 */
package com.melrinia.ui;

class GlassPaneInstaller implements Runnable {

    final GlassPaneHost owner;

    GlassPaneInstaller(GlassPaneHost owner) {
        this.owner = owner;
    }

    public void run() {
        owner.previousGlassPane = owner.frame.getGlassPane();
        owner.frame.setGlassPane( new ShadowPanel(owner) );
        owner.frame.getGlassPane().setVisible(true);
    }
}
