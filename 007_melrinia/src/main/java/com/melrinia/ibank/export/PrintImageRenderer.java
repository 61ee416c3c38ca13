package com.melrinia.ibank.export;

import java.text.MessageFormat;

import net.sf.jasperreports.engine.JRImageRenderer;

public class PrintImageRenderer extends JRImageRenderer {
    // Имя изображения для печати берётся из последнего сегмента пути (после последнего "/")
    private static final String IMAGE_PATH_PATTERN = "img/print/{0}.png";

    /**
     * @param imagePath путь к изображению, из которого берётся последний сегмент
     */
    public PrintImageRenderer(String imagePath) {
        // Only the part after the last "/" is kept, so "a/b/logo" and "logo" both resolve to
        // img/print/logo.png. A path without "/" is used whole.
        super(MessageFormat.format(IMAGE_PATH_PATTERN, imagePath.substring(imagePath.lastIndexOf("/") + 1)));

    }

    public PrintImageRenderer(byte[] imageData) {
        super(imageData);
    }
}
