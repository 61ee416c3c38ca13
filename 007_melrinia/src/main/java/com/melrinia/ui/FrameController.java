/*
 * A single shared controller around one GlassPaneHost. open creates it once, then reconfigures it
 * on every call with the script name, non-modal mode, and the caption and frame from AppContext2.
 * run activates the session, invokes a FunctionCall, and always releases the session in finally,
 * even when the call throws.
 */
package com.melrinia.ui;

import javax.swing.JFrame;

public class FrameController {

  private static FrameController instance;

  private GlassPaneHost session;

  private FrameController() {
    session = GlassPaneHost.create();
  }

  public static FrameController open(String scriptName) {
    if (instance == null) {
      instance = new FrameController();
    }
    instance.setScriptName(scriptName);
    instance.setModal(false);
    AppContext2 ax = AppContext2.getInstance();
    instance.setCaption(ax.getCaption());
    instance.setFrame(ax.getFrame());
    return instance;
  }
  private void setScriptName(String scriptName) {
    session.setScriptName(scriptName);
  }
  private void setModal(boolean modal) {
    session.setModal(modal);
  }
  private void setCaption(String caption) {
    session.setCaption(caption);
  }
  private void setFrame(JFrame frame) {
    session.setFrame(frame);
  }

  /**
   * The scriptName here is passed to FunctionCall and is separate from the name set by open.
   */
  public Object run(String scriptName, Object[] os, boolean emptyGlass) throws Exception {
    Object o = null;
    FunctionCall fc = new FunctionCall(this, scriptName, os);
    try {
      session.setEmptyGlass(emptyGlass);
      session.activate();
      o = fc.invoke();
    } catch (Exception e) {
      throw e;
    } finally {
      release();
    }
    return o;
  }

  public void release() {
    session.release();
  }
}
