/*
 * Applies the slider value as the frame's zoom percent.
 */
package com.melrinia.harver.print;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Listener для ZoomSlider
class ZoomSliderListener
    implements ChangeListener {

  final PrintPreviewFrame panel;

  ZoomSliderListener(PrintPreviewFrame panel) {
    this.panel = panel;
  }

  @Override
  public void stateChanged(ChangeEvent event) {

    JSlider slider = (JSlider) event.getSource();
    // When autoZoom is already true, the dummy button in fitGroup is selected. Otherwise this
    // event only sets the flag and leaves fitGroup as it is.
    if (panel.autoZoom) {
      panel.fitGroup.setSelected(panel.dummyButton.getModel(), true);
    }
    else {
      panel.autoZoom = true;
    }
    panel.setZoomPercent(slider.getValue());
  }
}
