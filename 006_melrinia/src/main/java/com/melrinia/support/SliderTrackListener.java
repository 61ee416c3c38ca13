/*
 * Replaces the mouse handling of a basic slider's track so that pressing on the thumb and dragging
 * it, or pressing elsewhere on the track, move the thumb and set the slider's value through the
 * owning CustomSliderUI. A press on the thumb records the grab offset and sets the UI's dragging
 * flag. Drags use that offset to place the thumb, and a release clears both. The handlers read and
 * write the UI's thumbRect, trackRect and dragging state, and each returns at once while the
 * slider is disabled.
 */
package com.melrinia.support;

import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

class SliderTrackListener extends BasicSliderUI.TrackListener {

    final CustomSliderUI sliderUi;

    SliderTrackListener(CustomSliderUI ui) {
        // TrackListener is an inner class of BasicSliderUI, so its constructor must be bound to a
        // UI instance; binding it to this UI makes the inherited offset and currentMouseX/Y fields
        // belong to it.
        ui.super();
        sliderUi = ui;
    }

    public void mouseReleased(MouseEvent e) {
        if (!sliderUi.slider.isEnabled()) {
            return;
        }

        // Clearing the offset and the dragging flag means later drags are ignored until the next
        // press lands on the thumb; turning adjusting off marks the current value as final for
        // slider listeners.
        offset = 0;
        sliderUi.dragging = false;
        sliderUi.slider.setValueIsAdjusting(false);
        sliderUi.slider.repaint();
    }

    public void mousePressed(MouseEvent e) {
        if (!sliderUi.slider.isEnabled()) {
            return;
        }

        this.currentMouseX = e.getX();
        this.currentMouseY = e.getY();

        if (sliderUi.slider.isRequestFocusEnabled()) {
            sliderUi.slider.requestFocus();
        }

        if (sliderUi.thumbRect.contains(this.currentMouseX, this.currentMouseY)) {
            switch (sliderUi.slider.getOrientation()) {
                case JSlider.VERTICAL:
                    // Example: a press at y=57 on a thumb whose top is at y=50 gives offset 7, so
                    // a later drag to y=80 puts the thumb top at 73 and keeps the grab point under
                    // the cursor.
                    offset = this.currentMouseY - sliderUi.thumbRect.y;
                    break;
                case JSlider.HORIZONTAL:
                    offset = this.currentMouseX - sliderUi.thumbRect.x;
                    break;
            }
            sliderUi.dragging = true;
            return;
        }
        // A press off the thumb moves it there at once.
        int halfThumbW = sliderUi.thumbRect.width / 2;
        int xpos = this.currentMouseX - halfThumbW;
        int startX = sliderUi.trackRect.x;
        // Pixel position of the highest value the thumb can reach, which is the maximum minus the
        // extent.
        int endX = sliderUi.xPositionForValue(sliderUi.slider.getMaximum() - sliderUi.slider.getExtent());
        // Keeps the thumb's left edge within half a thumb of the track ends. Example:
        // halfThumbW=5, startX=10, endX=200 and a press at x=3 give xpos=-2, which is raised to 5;
        // a press at x=300 is lowered to 195.
        xpos = Math.min(Math.max(xpos, startX - halfThumbW), endX - halfThumbW);
        if (sliderUi.slider.getOrientation() == JSlider.HORIZONTAL)
            sliderUi.setThumbLocation(xpos, sliderUi.thumbRect.y);

        // values close to 400 snap to 400
        int newX = sliderUi.slider.getOrientation() == JSlider.VERTICAL
                ? sliderUi.valueForYPosition(this.currentMouseY)
                : sliderUi.valueForXPosition(this.currentMouseX);
        // Both bounds are exclusive: 390 becomes 400, while 375 and 420 stay as they are.
        if (newX > 375 && newX < 420)
            newX = 400;
        // The value comes from the mouse position rather than the clamped thumb position, so
        // setting it may move the thumb again.
        sliderUi.slider.setValue(newX);
    }

    public void mouseDragged(MouseEvent e) {
        if (!sliderUi.slider.isEnabled()) {
            return;
        }

        this.currentMouseX = e.getX();
        this.currentMouseY = e.getY();
        // Without a preceding press on the thumb, a drag only updates the stored mouse
        // coordinates.
        if (!sliderUi.dragging) {
            return;
        }
        // Stays true for the whole drag until mouseReleased clears it, so listeners can tell
        // intermediate values from the final one.
        sliderUi.slider.setValueIsAdjusting(true);
        switch (sliderUi.slider.getOrientation()) {
            case JSlider.VERTICAL: {
                int halfThumbH = sliderUi.thumbRect.height / 2;
                int thumbTop = e.getY() - offset;
                int trackTop = sliderUi.trackRect.y;
                int trackBottom = sliderUi.trackRect.y + (sliderUi.trackRect.height - 1);
                int vMax = sliderUi.yPositionForValue(sliderUi.slider.getMaximum() - sliderUi.slider.getExtent());

                // Depending on inversion, one end of the usable range is replaced by the pixel of
                // maximum minus extent, so the thumb cannot be dragged into the extent.
                if (sliderUi.drawInverted()) {
                    trackBottom = vMax;
                } else {
                    trackTop = vMax;
                }
                // Clamps the thumb top so that its centre stays between the two limits.
                thumbTop = Math.min(Math.max(thumbTop, trackTop - halfThumbH),
                    trackBottom - halfThumbH);

                sliderUi.setThumbLocation(sliderUi.thumbRect.x, thumbTop);

                // The value is taken at the thumb's centre, not at its top edge.
                thumbTop += halfThumbH;
                sliderUi.slider.setValue(sliderUi.valueForYPosition(thumbTop));
                break;
            }
            case JSlider.HORIZONTAL: {
                int halfThumbW = sliderUi.thumbRect.width / 2;
                int thumbLeft = e.getX() - offset;
                int trackLeft = sliderUi.trackRect.x;
                int trackRight = sliderUi.trackRect.x + (sliderUi.trackRect.width - 1);
                int hMax = sliderUi.xPositionForValue(sliderUi.slider.getMaximum() - sliderUi.slider.getExtent());

                // Mirrors the vertical case: an inverted slider limits the left end, a normal one
                // the right end.
                if (sliderUi.drawInverted()) {
                    trackLeft = hMax;
                } else {
                    trackRight = hMax;
                }
                thumbLeft = Math.min(Math.max(thumbLeft, trackLeft - halfThumbW),
                    trackRight - halfThumbW);

                sliderUi.setThumbLocation(thumbLeft, sliderUi.thumbRect.y);

                thumbLeft += halfThumbW;
                sliderUi.slider.setValue(sliderUi.valueForXPosition(thumbLeft));
                break;
            }
            // Any orientation other than the two handled ones leaves the thumb and the value
            // untouched.
            default:
                return;
        }
    }
}
