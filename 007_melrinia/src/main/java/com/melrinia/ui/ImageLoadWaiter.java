/*
 * Image observer that wakes threads waiting on its monitor once the image reports ALLBITS;
 * returning false then stops further update callbacks.
 */
package com.melrinia.ui;

import java.awt.Image;
import java.awt.image.ImageObserver;

/*
 * Ожидание окончания загрузки изображения
 */
final class ImageLoadWaiter implements ImageObserver {
    public synchronized boolean imageUpdate(
        Image img, int infoflags, int x, int y, int width, int height)
    {
        if ((infoflags & ALLBITS) != 0) {
            notifyAll(); // Загрузка окончена
            return false;
        }
        return true;
    }
}
