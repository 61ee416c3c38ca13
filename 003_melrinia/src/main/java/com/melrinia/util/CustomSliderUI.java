package com.melrinia.util;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.metal.MetalSliderUI;

/**
 * Slider UI whose thumb follows the mouse through SliderTrackHandler: a press on the track snaps
 * the thumb there, a press on the thumb drags it.
 */
public class CustomSliderUI extends MetalSliderUI {

    /** Set by SliderTrackHandler while the thumb is dragged. */
    boolean dragging;

    public static ComponentUI createUI(JComponent c) {
        return new CustomSliderUI();
    }

    @Override
    protected TrackListener createTrackListener(JSlider slider) {
        return new SliderTrackHandler(this);
    }

    @Override
    protected boolean isDragging() {
        return dragging;
    }

    /*
     * Listen for mouse movements and act accordingly.  Note that this may beg
     * some explanation.  A mouse listener gets installed on the slider,
     * not the thumb, thus the offset has to be calculated from th edge of the
     * thumb.  This will be easier if you keep in mind that clicking the mouse
     * on the slider anywhere should make the thumb snap to the mouse location.
     * The mouse adjusts the value of the slider, then grabs the thumb and moves
     * it.  When the thumb gets pressed, all this is taken care of.
     *
     */
    static class SliderTrackHandler extends BasicSliderUI.TrackListener {
    /**
     * UI whose dragging flag, thumbRect and trackRect this listener reads and changes.
     */
    final CustomSliderUI ui;

    SliderTrackHandler(CustomSliderUI ui) {
     // The listener is an inner class of BasicSliderUI, so it must be bound to this UI instance.
     ui.super();
     this.ui = ui;
    }

    /**
     * Called when the mouse has been released.  Makes sure that we're no longer
     * dragging and makes the slider repaint.
     *
     * @param e The mouse event.
     */
    public void mouseReleased(MouseEvent e) {
        // A disabled slider ignores the release, so the dragging flag and offset are left as they
        // were.
        if (!ui.slider.isEnabled()) {
            return;
        }

        // Clearing the adjusting flag lets listeners see the final value after a drag.
        offset = 0;
        ui.dragging = false;
        ui.slider.setValueIsAdjusting(false);
        ui.slider.repaint();
    }

    /**
     * Called when the mouse has been pressed.  Starts dragging when the thumb
     * was pressed, otherwise moves the thumb to the mouse's position.
     *
     * @param e The mouse event.
     */
    public void mousePressed(MouseEvent e) {
        if (!ui.slider.isEnabled()) {
            return;
        }

        currentMouseX = e.getX();
        currentMouseY = e.getY();

        if (ui.slider.isRequestFocusEnabled())
            ui.slider.requestFocus();

        // Clicked in the Thumb area?
        if (ui.thumbRect.contains(currentMouseX, currentMouseY)) {
            // Offset records where inside the thumb the press landed, so dragging keeps that point
            // under the mouse instead of jumping.
            switch (ui.slider.getOrientation()) {
            case JSlider.VERTICAL:
                offset = currentMouseY - ui.thumbRect.y;
                break;

            case JSlider.HORIZONTAL:
                offset = currentMouseX - ui.thumbRect.x;
                break;
            }
            // A press on the thumb starts a drag but does not change the value.
            ui.dragging = true;
            return;
        }

        // Clicked elsewhere: centre the thumb on the mouse's x position
        int halfThumbWidth = ui.thumbRect.width / 2;
        int thumbLeft = currentMouseX - halfThumbWidth;
        int trackLeft = ui.trackRect.x;
        // Highest value the thumb can reach is maximum minus extent, not the track's right edge.
        int trackRight = ui.xPositionForValue(ui.slider.getMaximum() - ui.slider.getExtent());

        // restrict thumb to the track
        thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth);
        // The thumb centre stays between the track ends.
        thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth);
        if (ui.slider.getOrientation() == JSlider.HORIZONTAL)
            ui.setThumbLocation(thumbLeft, ui.thumbRect.y);
        // The value comes from the mouse position, not from the clamped thumb.
        int x = ui.slider.getOrientation() == JSlider.VERTICAL
                ? ui.valueForYPosition(currentMouseY)
                : ui.valueForXPosition(currentMouseX);
        // values close to 400 snap to 400
        if ((x > 375) && (x < 420)){
            // Both bounds are exclusive: 376 to 419 become 400, while 375 and 420 stay as they are.
            x = 400;
        }
        ui.slider.setValue(x);    
    }

    /**
     * Invoked when the mouse is moved with a button pressed.
     *
     * @param e The mouse event.
     */
    public void mouseDragged(MouseEvent e) {
        int thumbLeft = 0;

        if (!ui.slider.isEnabled()) {
            return;
        }

        currentMouseX = e.getX();
        currentMouseY = e.getY();

        // Mouse coordinates are still updated, but only a drag that began on the thumb moves it.
        if (ui.dragging == false) {
            return;
        }

        // Set on every drag event and cleared on release.
        ui.slider.setValueIsAdjusting(true);

        switch (ui.slider.getOrientation()) {
        case JSlider.VERTICAL:
            int halfThumbHeight = ui.thumbRect.height / 2;
            int thumbTop = e.getY() - offset;
            int trackTop = ui.trackRect.y;
            int trackBottom = ui.trackRect.y + (ui.trackRect.height - 1);

            // Adjust the track appropriately for inverted sliders
            if (ui.drawInverted()) {
                // The end that holds the maximum moves inward by the extent; which end that is depends
                // on inversion.
                trackBottom = ui.yPositionForValue(ui.slider.getMaximum() - ui.slider.getExtent());
            } else {
                trackTop = ui.yPositionForValue(ui.slider.getMaximum() - ui.slider.getExtent());
            }

            // Apply bounds to thumb position.
            thumbTop = Math.max(thumbTop, trackTop - halfThumbHeight);
            thumbTop = Math.min(thumbTop, trackBottom - halfThumbHeight);

            ui.setThumbLocation(ui.thumbRect.x, thumbTop);

            // Update slider value
            thumbTop += halfThumbHeight;
            // The value is taken at the thumb centre: with height 10, mouse y 50 and offset 3, top is
            // 47 and the centre 52.
            ui.slider.setValue(ui.valueForYPosition(thumbTop));
            break;

        case JSlider.HORIZONTAL:
            int halfThumbWidth = ui.thumbRect.width / 2;
            int thumbLeftL = e.getX() - offset;
            int trackLeftL = ui.trackRect.x;
            int trackRightL = ui.trackRect.x + (ui.trackRect.width - 1);
            // Position of the highest reachable value, maximum minus extent, which limits the track on
            // one side.
            int trackRightL1 = ui.xPositionForValue(ui.slider.getMaximum() - ui.slider.getExtent());
            if (ui.drawInverted()) {
                trackLeftL = trackRightL1;
            } else {
                trackRightL = trackRightL1;
            }

            // Apply bounds to thumb position.
            thumbLeftL = Math.max(thumbLeftL, trackLeftL - halfThumbWidth);
            thumbLeftL = Math.min(thumbLeftL, (trackRightL - halfThumbWidth));

            ui.setThumbLocation(thumbLeftL, ui.thumbRect.y);

            // Update slider value
            thumbLeftL += halfThumbWidth;
            // Value taken at the thumb centre, the clamped left edge plus half the width.
            ui.slider.setValue(ui.valueForXPosition(thumbLeftL));
            break;

        default:
            break;
        }
    }
    }
}
