package com.melrinia.ui;

import java.awt.Toolkit;
import java.io.IOException;

/**
 * Reads only raw objects; every other resource kind is skipped by its length so the stream stays
 * aligned.
 */
class ImageHandler extends ResourceHandler {
    boolean loadImages;

    ImageHandler(boolean loadImages) {
        this.loadImages = loadImages;
    }

    Object readRawObject(ResourceInputStream rin, int length) throws IOException {
        // With image loading off the raw bytes are returned instead of an Image.
        if(loadImages) {
            return Toolkit.getDefaultToolkit().createImage(readBytes(rin, length));
        } else
            return readBytes(rin, length);
    }

    void readStringResource(ResourceInputStream rin, int length, String name) throws IOException {
        rin.skip(length);
    }

    void readFileResource(ResourceInputStream rin, int length, String name) throws IOException {
        rin.skip(length);
    }

    void readLocalizedResource(ResourceInputStream rin, int length, String path, String lang) throws Exception {
        rin.skip(length);
    }
}
