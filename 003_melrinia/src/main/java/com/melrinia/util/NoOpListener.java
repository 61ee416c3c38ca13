package com.melrinia.util;

/**
 * <p>
 * Stream event listener that ignores all events.
 * </p>
 *
 */
public class NoOpListener
    implements StreamEventListener
{
    /**
     * Flush event.
     */
    @Override
    public void onFlush(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }


    /**
     * Verbatim event.
     */
    @Override
    public void onVerbatim(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }


    /**
     * Encode event.
     *
     */
    @Override
    public void onEncode(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }


    /**
     * Control event.
     *
     */
    @Override
    public void onControl(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }

    /**
     * Command event.
     *
     */
    @Override
    public void onCommand(int encodingOptions, String encoding, long encoderId) {
      // do nothing
    }

    /**
     * Document event.
     *
     */
    @Override
    public void onDocument(int encodingOptions, String encoding, long encoderId, long documentFormat, long documentVersion, long documentType) {
       // do nothing
    }

    /**
     * Status event.
     *
     */
    @Override
    public void onStatus(int encodingOptions, String encoding, long encoderId) {
        // do nothing
    }

}
