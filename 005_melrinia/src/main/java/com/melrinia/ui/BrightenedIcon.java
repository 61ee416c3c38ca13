/*
 * Wraps an icon and paints a brightened copy of it. On the first paint, the wrapped icon is drawn
 * into an ARGB image of the same size. A lookup table then scales each colour value by 1.1, and
 * the filtered image is cached and drawn on every later call.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

import javax.swing.Icon;

// Класс "BrightenedIcon" - Освещенный значок
public class BrightenedIcon implements Icon {

	private final Icon icon; // Значок
	private BufferedImage brightened;

	public BrightenedIcon(Icon icon) {
		this.icon = icon;
	}

	// [x,y] Отрисовка значка в точке [x,y]
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();

		// The cache is built once, using the component from the first call; synchronized keeps two
		// painters from building it at the same time.
		if (brightened == null) {			
			brightened = new BufferedImage(icon.getIconWidth(),
				icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			
			Graphics2D g3 = brightened.createGraphics();
			icon.paintIcon(c, g3, 0, 0);
			
			LookupTable lookup = createLookupTable();
			LookupOp op = new LookupOp(lookup, null);
			op.filter(brightened, brightened);
			
			g3.dispose();
		}

		g2.drawImage(brightened, x, y, null);
		g2.dispose();
	}
	
    // Получение высоты значка
    public int getIconHeight() {
    	return icon.getIconHeight();
    }

    // Получение ширины значка
    public int getIconWidth() {
    	return icon.getIconWidth();
    }
    
    // Создание таблицы коэффициентов цвета
    private final LookupTable createLookupTable() {
        short[] data = new short[256];        
        
        for (int i = 0; i < 256; i++) {
        	// Example: 100 gives 110, and 240 gives 264, which is capped at 255.
        	short b = (short)(i * 1.1);
        	
        	if (b > 255)
        		b = 255;
        	else if (b < 0)
        		b = 0;
        	
        	data[i] = b;        	
        }

    	return new ShortLookupTable(0, data);
    }


} // End of class BrightenedIcon;
