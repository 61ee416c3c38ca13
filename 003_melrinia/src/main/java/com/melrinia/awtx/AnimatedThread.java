package com.melrinia.awtx;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This class can be used to emulate a gradually changed animated object.
 *
 * @see IntervalTask
 */
public abstract class AnimatedThread extends IntervalTask implements PropertyChangeListener
{
    /**
     * Counts nested start calls, so the animation halts only when each start has a matching stop.
     */
    private int startCount = 0;
    /**
     * Frame counter, incremented on each interval.
     */
    protected int tick;
    /**
     * Number of animation steps.
     */
    protected int steps;

    /**
     * Create class with specified interval.
     *
     * @param interval Interval in milliseconds.
     */
    public AnimatedThread (int interval)
    {
        super (interval);
    }

    /**
     * Performs the work required at each interval.
     *
     * @param step Current step
     */
    protected abstract void onFrame(int step);

    /**
     * Runs the animation loop until the task becomes idle.
     */
    public void run()
    {
        // Sleep interruptions are ignored; only idle ends the loop.
        while (! idle) {
            onFrame (nextFrame());
            try {
                Thread.sleep (interval);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Update the state and return the next frame index(between 0 and steps).
     * @return the next frame index(between 0 and steps).
     */
    private int nextFrame()
    {
        int frame;
        // Frames run up and back: with steps 4, ticks 0..7 give 0,1,2,3,4,3,2,1, so both 0 and
        // steps are reached. Steps must be non-zero or this divides by zero.
        if (tick / steps % 2 == 1) {
            frame = steps - tick % steps;
        }
        else {
            frame = tick % steps;
        }
        // After long runs tick overflows to negative, which makes the frame numbers negative.
        tick++;
        return frame;
    }

    /**
     * Respond to a property change.
     *
     * @param e the <code>PropertyChangeEvent</code>
     */
    public void propertyChange (PropertyChangeEvent e)
    {
        String property = e.getPropertyName();
        // Only the "engine" property is handled; its new value must be a String "start" or "stop".
        if (! "engine".equals (property))
            return;
        property = (String)e.getNewValue();
        if ("start".equals (property) && ! super.isRunning())
            start();
        else if ("stop".equals (property))
            stop();
    }

    /**
     * Start animation.
     */
    public void start()
    {
        startCount++;
        super.start();
    }

    /**
     * Stop animation and move to "Zero" state.
     */
    public void stop()
    {
        if (startCount > 0)
            startCount--;
        if (startCount == 0) {
            // Frame 0 is painted before stopping so the display returns to its rest state.
            onFrame (0);
            super.stop();
        }
    }
}
