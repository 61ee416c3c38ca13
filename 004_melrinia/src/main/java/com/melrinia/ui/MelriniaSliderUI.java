package com.melrinia.ui;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * The ticker look and feel's UI of sliders: the thumb follows the mouse through its
 * SliderTrackListener.
 */
public class MelriniaSliderUI extends javax.swing.plaf.metal.MetalSliderUI {

    /** Set by SliderTrackListener while the thumb is dragged. */
    boolean dragging;

    public static ComponentUI createUI(JComponent c) {
        return new MelriniaSliderUI();
    }

    @Override
    protected TrackListener createTrackListener(JSlider slider) {
        return new SliderTrackListener(this);
    }

    @Override
    protected boolean isDragging() {
        return dragging;
    }

    static class SliderTrackListener extends BasicSliderUI.TrackListener 
    {
    	/**
    	 * Works on the fields of MelriniaSliderUI directly, so dragging and thumbRect must stay visible
    	 * to this package.
    	 */
    	final MelriniaSliderUI owner;
    	SliderTrackListener( final MelriniaSliderUI owner )
    	{
    		// An inner class of BasicSliderUI needs its enclosing instance passed explicitly.
    		owner.super();
    		this.owner = owner;
    	}

    	public void mouseReleased( MouseEvent e ) 
    	{
    		if(!owner.slider.isEnabled())
    			return;

    		offset = 0;
    		if(owner.slider.getSnapToTicks() == true)
    		{
    			owner.dragging = false;
    			owner.slider.setValueIsAdjusting( false );
    		}
    		else 
    		{
    			owner.slider.setValueIsAdjusting( false );
    			owner.dragging = false;
    		}
    		owner.slider.repaint();
    	}
    	public void mousePressed( MouseEvent e ) 
    	{
    		if (!owner.slider.isEnabled())
    			return;

    		currentMouseX = e.getX();
    		currentMouseY = e.getY();

    		if (owner.slider.isRequestFocusEnabled())
    			owner.slider.requestFocus();

    		// A press on the thumb starts a drag; offset keeps the grab point inside the thumb so it
    		// does not jump.
    		if (owner.thumbRect.contains( currentMouseX, currentMouseY )) {
    			switch ( owner.slider.getOrientation() )
    			{
    		case SwingConstants.HORIZONTAL:
    			offset = currentMouseX - owner.thumbRect.x;
    			break;
    		case SwingConstants.VERTICAL:
    			offset = currentMouseY - owner.thumbRect.y;
    			break;
    			}
    			owner.dragging = true;
    			return;
    		}
    		// a click on the track moves the thumb to the mouse position
    		int halfThumbWidth = owner.thumbRect.width / 2;
    		int thumbLeft = currentMouseX - halfThumbWidth;
    		int trackLeft = owner.trackRect.x;
    		// The rightmost thumb position matches maximum minus extent, not maximum.
    		int trackRight = owner.xPositionForValue( owner.slider.getMaximum() - owner.slider.getExtent());
    		// The thumb left edge is clamped so its centre stays between the track start and
    		// trackRight.
    		thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth);
    		thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth);
    		if (owner.slider.getOrientation() == SwingConstants.HORIZONTAL)
    			owner.setThumbLocation(thumbLeft, owner.thumbRect.y);
    		int value = owner.slider.getOrientation() == SwingConstants.VERTICAL
    				? owner.valueForYPosition(currentMouseY)
    				: owner.valueForXPosition(currentMouseX);
    		// values close to 400 snap to 400
    		if(value>375 && value<420)
    			value=400;
    		owner.slider.setValue( value );
    	}

    	public void mouseDragged( MouseEvent e ) 
    	{
    		if (!owner.slider.isEnabled())
    			return;

    		currentMouseX = e.getX();
    		currentMouseY = e.getY();

    		// Moves are ignored unless the press landed on the thumb.
    		if (!owner.dragging) return;

    		owner.slider.setValueIsAdjusting(true);
    		switch ( owner.slider.getOrientation() )
    		{
    	case SwingConstants.HORIZONTAL:
    		int halfThumbWidth = owner.thumbRect.width / 2;
    		int thumbLeft = e.getX() - offset;
    		int trackLeft = owner.trackRect.x;
    		int trackRight = owner.trackRect.x + (owner.trackRect.width - 1);
    		int rightValue = owner.xPositionForValue( owner.slider.getMaximum() - owner.slider.getExtent());

    		// Apply bounds to thumb position.
    		if ( owner.drawInverted() ) 
    			trackLeft = rightValue;
    		else 
    			trackRight = rightValue;

    		thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth);
    		thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth);
    		owner.setThumbLocation(thumbLeft, owner.thumbRect.y);

    		// Update slider value.
    		thumbLeft += halfThumbWidth;
    		owner.slider.setValue( owner.valueForXPosition( thumbLeft ));
    		break;
    	case SwingConstants.VERTICAL:
    		int halfThumbHeight = owner.thumbRect.height / 2;
    		int thumbTop = e.getY() - offset;
    		int trackTop = owner.trackRect.y;
    		int trackBottom = owner.trackRect.y + (owner.trackRect.height - 1);
    		int bottomValue = owner.yPositionForValue( owner.slider.getMaximum() - owner.slider.getExtent());

    		// Apply bounds to thumb position.
    		if ( owner.drawInverted() ) 
    			trackBottom = bottomValue;
    		else 
    			trackTop = bottomValue;

    		thumbTop = Math.max(thumbTop, trackTop - halfThumbHeight);
    		thumbTop = Math.min(thumbTop, trackBottom - halfThumbHeight);
    		owner.setThumbLocation(owner.thumbRect.x, thumbTop);

    		// Update slider value.
    		thumbTop += halfThumbHeight;
    		owner.slider.setValue( owner.valueForYPosition(thumbTop) );
    		break;
    		}
    	}
    }
}
