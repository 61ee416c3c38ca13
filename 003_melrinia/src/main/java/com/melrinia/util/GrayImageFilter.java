package com.melrinia.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;

import javax.swing.GrayFilter;

/**
 * Класс используемый для преобразования цветных картинок
 */
public class GrayImageFilter extends GrayFilter {

    /**
     * Цвет, сохраняемый без изменений
     */
    private Color keepColor;

    /**
     * Конструктор
     *
     * @param b         осветление изображения
     * @param percent   процент серого
     */
    public GrayImageFilter(boolean b, int percent) {
        super(b, percent);
    }

    /**
     * Фильтр цвета
     *
     * @param x,y       координаты точки
     * @param rgb       RGB код цвета
     * @return          RGB код цвета
     */
    @Override
    public int filterRGB(int x, int y, int rgb) {
        // Заданный цвет сохраняется без изменений
        if (keepColor!=null && rgb == keepColor.getRGB()) {
            // Only an exact ARGB match is kept; alpha is part of the comparison.
            return rgb;
        }
        return super.filterRGB(x, y, rgb);
    }

    /**
     * Преобразование цветной картинки в черно-белую
     *
     * @param image исходная цветная картинка в формате AWT.Image
     * @return черно-белая картинка
     */
    public Image toGrayImage(Image image) {
        // The returned image is produced lazily; if keepColor changes before it is rendered, the
        // result may change too.
        ImageProducer producer =
                new FilteredImageSource(image.getSource(), this);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        return toolkit.createImage(producer);
    }

    /**
     * @return сохраняемый цвет
     */
    public Color getKeepColor() {
        return keepColor;
    }

    /**
     * Установка цвета
     *
     * @param keepColor устанавливаемый цвет
     */
    public void setKeepColor(Color keepColor) {
        this.keepColor = keepColor;
    }
}
