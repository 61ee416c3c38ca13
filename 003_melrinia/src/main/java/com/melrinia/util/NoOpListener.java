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
    public void onOldEntry(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }


    /**
     * Verbatim event.
     */
    @Override
    public void onNewEntry(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }


    /**
     * Encode event.
     *
     */
    @Override
    public void onCopy(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }


    /**
     * Control event.
     *
     */
    @Override
    public void onUpdate(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }

    /**
     * Command event.
     *
     */
    @Override
    public void onSkip(int encodingOptions, String encoding, long encoderId) {
      // do nothing
    }

    /**
     * Document event.
     *
     */
    @Override
    public void onDiff(int encodingOptions, String encoding, long encoderId, long documentFormat, long documentVersion, long documentType) {
       // do nothing
    }

    /**
     * Status event.
     *
     */
    @Override
    public void onDelete(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }

}
