/*
 * Saves the window's current glass pane on the owner, then installs a shaded panel as the new
 * glass pane and shows it.
 */
package com.melrinia.ui;

class GlassPaneInstaller implements Runnable {
  final WindowHost owner;

  GlassPaneInstaller(WindowHost owner){
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.originalGlassPane = owner.window.getGlassPane();
    owner.window.setGlassPane(new ShadedPanel(owner));
    owner.window.getGlassPane().setVisible(true);
  }

}
