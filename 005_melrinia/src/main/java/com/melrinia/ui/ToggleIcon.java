package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.plaf.UIResource;

/**
 * Используется для установки иконки вместо флажка.
 */
public class ToggleIcon implements Serializable, Icon, UIResource {
	/** Иконка выбранного состояния. */
	private ImageIcon selectedIcon;

	/** Иконка невыбранного состояния. */
	private ImageIcon unselectedIcon;

	/** Иконка выбранного недоступного состояния. Может быть null. */
	private ImageIcon disabledSelectedIcon;

	/** Иконка недоступного состояния. Может быть null. */
	private ImageIcon disabledIcon;

	/**
	 * Width and height both come from this value, so a subclass overriding it changes the icon's
	 * reported size without rescaling the loaded images.
	 */
	protected int getIconSize() {
		return 13;
	}

	/**
	 * Конструктор. Генерирует иконки недоступного состояния чека.
	 * 
	 * @param selectedIconPathName относительный путь к файлу иконки выбранного
	 *            переключателя чека.
	 * @param unselectedIconPathName относительный путь к файлу иконки
	 *            невыбранного переключателя чека.
	 */
	public ToggleIcon(String selectedIconPathName, String unselectedIconPathName) {
		this(selectedIconPathName, unselectedIconPathName, null, null);
	}

	/**
	 * Конструктор.
	 * 
	 * @param selectedIconPathName относительный путь к файлу иконки выбранного
	 *            переключателя чека.
	 * @param unselectedIconPathName относительный путь к файлу иконки
	 *            невыбранного переключателя чека.
	 * @param disabledSelectedIconPathName относительный путь к файлу иконки
	 *            недоступного состояния выбранного переключателя.
	 * @param disabledIconPathName относительный путь к файлу иконки
	 *            недоступного состояния переключателя.
	 */
	public ToggleIcon(String selectedIconPathName,
			String unselectedIconPathName, String disabledSelectedIconPathName,
			String disabledIconPathName) {
		// One factory serves both generated disabled images, so they share the same filter
		// settings.
		KeepColorGrayFilter dif = new KeepColorGrayFilter(true, 77);

		selectedIcon = SwingPainter.loadIcon(selectedIconPathName);
		// The disabled selected icon is only derived or loaded when the selected icon loaded, so
		// it stays null otherwise.
		if (selectedIcon != null) {
			disabledSelectedIcon = disabledSelectedIconPathName == null ? new ImageIcon(
					dif.createFilteredImage(selectedIcon.getImage()))
					: SwingPainter.loadIcon(disabledSelectedIconPathName);
		}

		unselectedIcon = SwingPainter.loadIcon(unselectedIconPathName);
		// The disabled icon likewise stays null when the unselected icon failed to load.
		if (unselectedIcon != null) {
			disabledIcon = disabledIconPathName == null ? new ImageIcon(dif
					.createFilteredImage(unselectedIcon.getImage()))
					: SwingPainter.loadIcon(disabledIconPathName);
		}
	}

	/**
	 * Ширина иконки.
	 */
	public int getIconWidth() {
		return getIconSize();
	}

	/**
	 * Высота иконки.
	 */
	public int getIconHeight() {
		return getIconSize();
	}

	/**
	 * Отрисовка иконки.
	 * 
	 * @param c рисуемый компонент.
	 * @param g графический контекст.
	 * @param x координата иконки на оси X.
	 * @param y координата иконки на оси Y.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// The component must be a JToggleButton, or this cast throws ClassCastException.
		ButtonModel model = ((JToggleButton) c).getModel();
		// A null image for the current state paints nothing, leaving the icon area empty.
		if (model.isEnabled()) {
			if (model.isSelected()) {
				if (selectedIcon != null)
					selectedIcon.paintIcon(c, g, x, y);
			} else {
				if (unselectedIcon != null)
					unselectedIcon.paintIcon(c, g, x, y);
			}
		} else {
			if (model.isSelected()) {
				if (disabledSelectedIcon != null)
					disabledSelectedIcon.paintIcon(c, g, x, y);
			} else {
				if (disabledIcon != null)
					disabledIcon.paintIcon(c, g, x, y);
			}
		}
	}
}
