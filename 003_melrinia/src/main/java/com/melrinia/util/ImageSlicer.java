package com.melrinia.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 *
 * Icon, который лениво разрезает горизонтальное или вертикальное изображение на части
 * по числу состояний и рисует часть, соответствующую состоянию компонента
 * (активен, нажат, недоступен, окно неактивно, фокус).
 *
 */
public class ImageSlicer implements Icon {

	/**
	 * These constants are slice indexes and positions in icons; fillMissingStates guarantees six
	 * slots.
	 */
	private static final int ACTIVE = 0;
	private static final int PRESSED = 1;
	private static final int DISABLED_ACTIVE = 2;
	private static final int INACTIVE = 3;
	private static final int DISABLED_INACTIVE = 4;
	private static final int FOCUS = 5;

	private Icon[] icons;


	private Image sourceImage;
	private int stateCount;
	private boolean horizontal;


	/**
	 * Конструктор.
	 * @param source исходное изображение
	 * @param stateCount число состояний (частей изображения)
	 * @param horizontal части расположены по горизонтали
	 */
	public ImageSlicer(Image source, int stateCount, boolean horizontal) {
		this.sourceImage = source;
		this.stateCount = stateCount;
		this.horizontal = horizontal;
	}

	/**
	 * Дополняет отсутствующие состояния иконками других состояний.
	 */
	private void fillMissingStates(){
		// Pads or truncates to six entries so every state constant is a valid index. Slices beyond
		// six are dropped.
		if(icons.length != 6)
		{
			Icon [] fixedIcons = new Icon[6];
			System.arraycopy(icons, 0, fixedIcons, 0, Math.min(icons.length, 6));
			icons = fixedIcons;
		}

		// PRESSED, DISABLED_ACTIVE and INACTIVE fall back to ACTIVE.
		if (icons[PRESSED] == null) {
			icons[PRESSED] = icons[ACTIVE];
		}
		if (icons[DISABLED_ACTIVE] == null) {
			icons[DISABLED_ACTIVE] = icons[ACTIVE];
		}
		if (icons[INACTIVE] == null) {
			icons[INACTIVE] = icons[ACTIVE];
		}
		// DISABLED_INACTIVE is filled after DISABLED_ACTIVE, so it may end up sharing ACTIVE's
		// icon. FOCUS is never filled, so a missing focus slice means no overlay.
		if (icons[DISABLED_INACTIVE] == null) {
			icons[DISABLED_INACTIVE] = icons[DISABLED_ACTIVE];
		}
	}

	/**
	 * Вычисление соответсвующей иконки для ее отрисовки
	 */
	private Icon selectIcon(Component c){
		Icon icon;
		final boolean isActive = isWindowActive(c);
		// Only sliders use PRESSED, and only while the thumb is being dragged.
		if (c instanceof JSlider) {
				JSlider slider = (JSlider) c;
				if (isActive){
					if (c.isEnabled()){
						if (slider.getModel().getValueIsAdjusting())
							{ icon = icons[PRESSED]; }
						else
							{ icon = icons[ACTIVE]; }
					} else {
						icon = icons[DISABLED_ACTIVE];
					}
				}else {
					if (c.isEnabled()){
						icon = icons[INACTIVE];
					} else {
						icon = icons[DISABLED_INACTIVE];
					}
				}
		} else {
			if (isActive){
				if (c.isEnabled()){
					icon = icons[ACTIVE];
				}else {
					icon = icons[DISABLED_ACTIVE];
				}
			} else {
				if (c.isEnabled()){
					icon = icons[INACTIVE];
				}else {
					icon = icons[DISABLED_INACTIVE];
				}
			}
		}
		return icon;
	}

	/**
	 * Активно ли окно компонента.
	 * @param c component
	 * @return boolean
	 */
	private boolean isWindowActive(Component c){
		if (c instanceof JComponent) {
			// A true "Frame.active" property forces the active look. False or absent falls through
			// to the window check.
			final Boolean active = (Boolean) ((JComponent)c).getClientProperty("Frame.active");
			if (active != null && active.booleanValue()) {
				return true;
			}
		}

		boolean isActive;

		Window w = SwingUtilities.getWindowAncestor(c);
		// A component with no window ancestor is drawn as active.
		if (w == null) {
			isActive = true;
		} else if (w instanceof java.awt.Frame || w instanceof java.awt.Dialog) {
			isActive = w.isActive();
		} else if (w.getFocusableWindowState()) {
			isActive = w.isFocused();
		} else {
			isActive = true;
		}
		return isActive;
	}


	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		ensureLoaded();

		final Icon icon = selectIcon(c);
		if (icon != null){
			icon.paintIcon(c, g, x, y);
		}

		// The focus slice is painted on top of the state slice.
		if (c.hasFocus() && icons[FOCUS] != null){
			icons[FOCUS].paintIcon(c, g, x, y);
		}
	}

	@Override
	public int getIconHeight() {
		ensureLoaded();
		// Width and height come from the first slice; all slices are cut to the same size.
		return icons[ACTIVE].getIconHeight(); 
	}

	@Override
	public int getIconWidth() {
		ensureLoaded();
		return icons[ACTIVE].getIconWidth();
	}

	/**
	 * Slicing happens once, on the first paint or size query.
	 */
	private void ensureLoaded(){
		if (icons == null){
			icons = new Icon[stateCount];
			BufferedImage[] imgs = splitImage(sourceImage, stateCount, horizontal);
			final int n = Math.min(imgs.length, icons.length);
			for (int i=0;i<n;i++){
				if(imgs[i]!=null){
					icons[i] = new ImageIcon(imgs[i]);
				}
			}

			// The missing icons
			fillMissingStates();

			// the source is no longer needed after slicing
			sourceImage = null;
		}
	}

	/**
	 * Делит имейдж на punkCount частей
	 */
	public static BufferedImage[] splitImage(Image image, int punkCount, boolean horizontal){
		final BufferedImage bImage = toBufferedImage(image);

		// A single state returns the whole image without cutting it.
		if (punkCount == 1){
			return new BufferedImage[]{bImage};
		}

		// punkCount of 0 gives an empty array; a negative value throws NegativeArraySizeException.
		BufferedImage[] parts = new BufferedImage[punkCount];
		for(int i=0; i<punkCount;i++){
			if (horizontal){
				// Integer division: a 100 px wide image in 3 parts gives 33 px slices, and the
				// last column is left out. Subimages share pixels with bImage.
				parts[i] = bImage.getSubimage( (bImage.getWidth()/punkCount)*i, 0,
							bImage.getWidth()/punkCount, bImage.getHeight());
			}else {
				parts[i] = bImage.getSubimage(0, (bImage.getHeight()/punkCount)*i,
							bImage.getWidth(), bImage.getHeight()/punkCount);
			}
		}
		return parts;
	}

	/**
	 * Converts an image to a BufferedImage.
	 */
	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage)image;
		}

		// ImageIcon waits for the image to load, so width and height are known below.
		image = new ImageIcon(image).getImage();

		boolean hasAlpha = true;

		// If alpha cannot be checked, the image is assumed to be transparent.
		try {
			hasAlpha = hasAlpha2(image);
		} catch (IllegalAccessError e2) {
			// assume transparency
		}

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		BufferedImage bimage = null;

		try {
			// Determine the type of transparency of the new buffered image
			int transparency = Transparency.OPAQUE;
			if (hasAlpha) {
				transparency = Transparency.TRANSLUCENT;
			}

			// Create the buffered image
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			// Without a screen device, for example in a headless environment, this throws and the
			// plain BufferedImage below is used.
			bimage = gc.createCompatibleImage(
					image.getWidth(null), image.getHeight(null), transparency);
		} catch (Exception e) {
			// fall back to a plain BufferedImage below
		}


		if (bimage == null) {
			// Create a buffered image using the default color model
			final int type;
			if (hasAlpha) {
				type = BufferedImage.TYPE_INT_ARGB;
			} else {
				type = BufferedImage.TYPE_INT_RGB;
			}
			bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		}

		// Copy image to buffered image
		Graphics g = bimage.createGraphics();

		// Paint the image onto the buffered image
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bimage;
	}

	/**
	 * Checks whether the image has an alpha channel.
	 */
	public static boolean hasAlpha2(Image img) {
		// If buffered image, the color model is readily available
		if (img instanceof BufferedImage) {
			BufferedImage bimg = (BufferedImage)img;
			return bimg.getColorModel().hasAlpha();
		}

		// Use a pixel grabber to retrieve the image's color model;
		// grabbing a single pixel is usually sufficient
		PixelGrabber pg = new PixelGrabber(img, 0, 0, 1, 1, false);
		try {
			// An interrupt is ignored; the color model may then be null, which counts as no alpha.
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		// Get the image's color model
		ColorModel cm = pg.getColorModel();
        return cm != null && cm.hasAlpha();
    }

}
