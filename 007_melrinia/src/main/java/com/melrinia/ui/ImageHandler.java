/*
 * Resource reader that keeps only raw entries: with loadImages set they become AWT images,
 * otherwise their bytes are returned. String, file and localized entries are skipped by their
 * length, so the stream moves on to the next entry.
 */
package com.melrinia.ui;

import com.melrinia.entity.ElementInputStream;

import java.awt.Toolkit;
import java.io.IOException;

class ImageHandler extends ResourceReader {
    boolean loadImages;

    ImageHandler(boolean loadImages) {
        this.loadImages = loadImages;
    }

    Object readRawObject(ElementInputStream rin, int length) throws IOException {
        if(loadImages) {
            return Toolkit.getDefaultToolkit().createImage(readBytes(rin, length));
        } else
            return readBytes(rin, length);
    }

    void readStringResource(ElementInputStream rin, int length, String name) throws IOException {
        rin.skip(length);
    }

    void readFileResource(ElementInputStream rin, int length, String name) throws IOException {
        rin.skip(length);
    }

    void readLocalizedResource(ElementInputStream rin, int length, String path, String lang) throws Exception {
        rin.skip(length);
    }
}
