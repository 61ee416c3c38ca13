/*
 * Turns a report image's parameter references into a map from parameter name to a
 * PrintImageRenderer holding the image as PNG bytes. buildImageParams walks the chunks of the
 * image expression and calls loadImageData for each parameter chunk. loadImageData loads the file
 * named by dir and name through the ImageLoader, encodes it and runs processImage over the bytes.
 */
package com.melrinia.ui;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JRImage;

import com.melrinia.ibank.export.PrintImageRenderer;

import sun.awt.image.ToolkitImage;

class ImageChunkResolver {
    private final JRImage image;
    private final String dir;
    final String name;
    private final ImageLoader resolver;

    ImageChunkResolver(JRImage image, String dir, String name,
                              ImageLoader resolver) {
        this.image = image;
        this.dir = dir;
        this.name = name;
        this.resolver = resolver;
    }// ImageChunkResolver

    Map buildImageParams() {
        // Returns an immutable empty map when any source is absent or the expression has no
        // chunks.
        if (dir == null || name == null || resolver == null) {
            return Collections.emptyMap();
        }

        JRExpression expression = image.getExpression();
        if (expression == null || expression.getChunks().length == 0) {
            return Collections.emptyMap();
        }

        Map value = new HashMap();
        JRExpressionChunk[] chunks = expression.getChunks();
        for (JRExpressionChunk chunk : chunks) {
            if (chunk.getType() == JRExpressionChunk.TYPE_PARAMETER) {
                // The image is reloaded for each parameter chunk, and a failed load leaves that
                // parameter out of the map.
                PrintImageRenderer renderer = loadImageData();
                if (renderer != null) {
                    value.put(chunk.getText(), renderer);
                }
            }
        }
        return value;
    }// buildImageParams

    PrintImageRenderer loadImageData() {
        // The loader's result must be a ToolkitImage; any exception from encoding or from
        // processImage yields null.
        ToolkitImage img = (ToolkitImage)
                resolver.loadImage(dir, name);
        if (img == null) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data;
        try {
            ImageIO.write(img.getBufferedImage(), "png", bos);
            data = bos.toByteArray();
            data = processImage(data);
        } catch (Exception e) {
            return null;
        }

        if (data != null) {
            return new PrintImageRenderer(data);
        }
        return null;
    }// loadImageData

    /**
     * Returns the bytes unchanged here; a null result would make loadImageData return null.
     */
    byte[] processImage(byte[] data) throws Exception {
        return data;
    }// processImage
}
