package com.melrinia.ui;

/**
 * Saves the frame's current glass pane before replacing it with an overlay, so it can be put back
 * later; the order of the first two steps matters.
 */
class GlassPaneInstaller implements Runnable {
    final SplashScreen owner;
    
    GlassPaneInstaller(SplashScreen owner1) {
        owner = owner1;
    }

    @Override
    public void run() {
        owner.originalGlassPane = owner.owner.getGlassPane();
        owner.owner.setGlassPane(new OverlayComponent(owner));
        owner.owner.getGlassPane().setVisible(true);
    }

}
