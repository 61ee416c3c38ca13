package com.melrinia.util;

/**
 * <p>
 * Stream event listener that ignores all events.
 * </p>
 *
 */
public class NoOpListener
    implements PatchListener
{
    /**
     * Flush event.
     */
    @Override
    public void onOldEntry(int phase, String entryName, long entrySize) {
        // do nothing
    }


    /**
     * Verbatim event.
     */
    @Override
    public void onNewEntry(int phase, String entryName, long entrySize) {
        // do nothing
    }


    /**
     * Encode event.
     *
     */
    @Override
    public void onCopy(int phase, String entryName, long entrySize) {
        // do nothing
    }


    /**
     * Control event.
     *
     */
    @Override
    public void onUpdate(int phase, String entryName, long entrySize) {
        // do nothing
    }

    /**
     * Command event.
     *
     */
    @Override
    public void onSkip(int phase, String entryName, long entrySize) {
      // do nothing
    }

    /**
     * Document event.
     *
     */
    @Override
    public void onDiff(int phase, String entryName, long entrySize, long oldPos, long newPos, long length) {
       // do nothing
    }

    /**
     * Status event.
     *
     */
    @Override
    public void onDelete(int phase, String entryName, long entrySize) {
        // do nothing
    }

}
