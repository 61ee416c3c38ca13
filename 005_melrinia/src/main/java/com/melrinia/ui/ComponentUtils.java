package com.melrinia.ui;

import com.melrinia.swing.table.Table;
import com.melrinia.util.ValueHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.RGBImageFilter;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

/**
 * Некоторые полезные методы для работы с UI.
 */
public class ComponentUtils {
	/** Максимальная минимальная ширина и высота окна в пикселях. */
	private static final int MAX_SIZE = 500;

	/**
	 * Фабрика для создания RGB-фильтра с заданными признаком и индексом цвета.
	 */
	public static RGBImageFilter createAlphaFilter(boolean rgb, int colorIndex) {
		return new AlphaImageFilter(rgb, colorIndex);
	}

	/**
	 * Создает фильтр изображения.
	 * 
	 * @return Фильтр-GrayImageFilter.
	 */
	public static RGBImageFilter createGrayFilter() {
		return new GrayImageFilter();
	}

	/**
	 * Фабрика для создания RGB-фильтра с двумя целочисленными параметрами.
	 */
	public static RGBImageFilter createColorFilter(int red, int green) {
		return new ColorImageFilter(red, green);
	}

	/**
	 * Создает объект Color используя заданный формат.
	 * 
	 * @param format Строка вида "r,g,b" или "RRGGBB".
	 * @return Цвет или null в случае ошибки.
	 */
	public static Color parseColor(String format) {
		if (format == null)
			return null;

		// Any comma selects the decimal form; the hex branch is never used for such input.
		if (format.indexOf(',') > -1) {
			// Считаем, что имеется ввиду r,g,b

			int r = -1, g = -1, b = -1;

			try {
				// Both spaces and commas separate the numbers, so "10, 20, 30" parses the same as
				// "10,20,30".
				StringTokenizer tk = new StringTokenizer(format, ", ");

				if (tk.hasMoreTokens()) {
					r = Integer.parseInt(tk.nextToken());

					if (tk.hasMoreTokens()) {
						g = Integer.parseInt(tk.nextToken());

						if (tk.hasMoreTokens()) {
							b = Integer.parseInt(tk.nextToken());
						}
					}
				}
			} catch (NumberFormatException e) {
				// Форматная ошибка. оставляем r,g,b равными -1.
			}

			// Fewer than three numbers leave the missing ones at -1, so the result is null; extra
			// tokens after the third are ignored.
			if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
				// Нет цвета (либо отрицательный, либо больше 255).
				return null;

			} else {
				// Цвет определен!
				return new Color(r, g, b);
			}

		} else {
			// Считаем, что все три числа записаны в одной строке в
			// шестнадцатеричном виде
			format = format.toLowerCase();

			byte[] bytes = format.getBytes();

			String hex = "0123456789ABCDEFabcdef";

			int nCurrentColor = 0;
			int r = 0;
			int g = 0;
			int b = 0;

			byte hb = -1;

			for (byte element : bytes) {
				// Non-hex characters are skipped, so "#ff8800" and "ff 88 00" both give (255, 136,
				// 0).
				if (hex.indexOf(element) > -1) {
					if (hb == -1) {
						hb = element;

					} else {
						byte[] b1 = new byte[2];

						b1[0] = hb;
						b1[1] = element;

						hb = -1;

						// Pairs after the third are ignored; a missing pair leaves that component
						// 0, and an odd trailing digit is dropped, so this branch never returns
						// null.
						switch (nCurrentColor) {
						case 0:
							r = Integer.parseInt(new String(b1), 16);
							nCurrentColor++;

							break;

						case 1:
							g = Integer.parseInt(new String(b1), 16);
							nCurrentColor++;

							break;

						case 2:
							b = Integer.parseInt(new String(b1), 16);
							nCurrentColor++;
							break;

						}
					}
				}
			}

			return new Color(r, g, b);
		}
	}

	/**
	 * Центрирование окна по центру родителя.
	 * 
	 * @param wind окно, которое необходимо центрировать.
	 */
	public static void centerWindow(Window wind) {
		Container parent = wind.getParent();
		Dimension size = wind.getSize();

		int x;
		int y;

		if (parent != null && parent.isShowing()) {
			Rectangle parentBounds = parent.getBounds();
			// Example: parent at x 100 with width 800 and window width 400 gives x = 100 + 200 =
			// 300.
			x = parentBounds.x + (parentBounds.width - size.width) / 2;
			y = parentBounds.y + (parentBounds.height - size.height) / 2;

			Rectangle screenBounds = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getMaximumWindowBounds();

			// Перемещение назад, если окно выходит за рамки экрана.
			if (x + size.width > screenBounds.x + screenBounds.width) {
				x = screenBounds.x + screenBounds.width - size.width;
			}
			if (y + size.height > screenBounds.y + screenBounds.height) {
				y = screenBounds.y + screenBounds.height - size.height;
			}
			if (x < screenBounds.x)
				x = screenBounds.x;
			if (y < screenBounds.y)
				y = screenBounds.y;
		} else {
			Point cp = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getCenterPoint();
			x = cp.x - size.width / 2;
			y = cp.y - size.height / 2;
		}
		// Не центрируем, если высота экрана 600 пикселей
		if (Toolkit.getDefaultToolkit().getScreenSize().height == 600) {
			// On a screen 600 pixels high the window keeps its current x and is pushed to the top
			// edge.
			wind.setLocation(wind.getLocation().x, 0);
		} else {
			wind.setLocation(x, y);
		}
	}

	/**
	 * Установка минимального размера окна, не превышающего MAX_SIZE
	 * соответственно.
	 */
	public static void setCappedMinimumSize(Window wind, Dimension size) {
		// The caller's Dimension is modified in place before being passed on.
		if (size.width > MAX_SIZE)
			size.width = MAX_SIZE;
		if (size.height > MAX_SIZE)
			size.height = MAX_SIZE;

		wind.setMinimumSize(size);
	}

	/**
	 * Использование жирного шрифта в компоненте.
	 */
	public static void setBoldFont(Component c, boolean bold) {
		Font font = c.getFont();
		// Skipping when the style already matches avoids replacing the font; derived fonts keep
		// family and size.
		if (font.isBold() == bold)
			return;
		c.setFont(font.deriveFont(bold ? Font.BOLD : Font.PLAIN));
	}

	/**
	 * Функция, возвращающая значение, введенное в компонент c: строку из поля,
	 * текст метки или кнопки, состояние флажка.
	 * 
	 * @param c введенный компонент.
	 * @param boundedLabel для JComboBox: признак того, что нужно вернуть все
	 *            элементы списка, а не выбранный.
	 * @return значение, введенное в компонент c: строка для текстовых
	 *         компонентов, Boolean для флажков и переключателей, либо null для
	 *         неизвестного компонента.
	 */
	public static Object getComponentValue(Component c, boolean boundedLabel) {
		if (c instanceof FormattedNumberField) {
			return ((FormattedNumberField) c).getPlainText().trim();

		} else if (c instanceof JTextComponent) {
			// Текст поля пароля возвращается без обрезки пробелов.
			String text = ((c instanceof JPasswordField) ? ((JTextComponent) c)
					.getText() : ((JTextComponent) c).getText().trim());
			return text;
		} else if (c instanceof JLabel) {
			return getLabelText(c);
		} else if (c instanceof JCheckBox) {
			return new Boolean(((JCheckBox) c).isSelected());
		} else if (c instanceof JRadioButton) {
			return new Boolean(((JRadioButton) c).isSelected());
		} else if (c instanceof CustomValueComponent) {
			return ((CustomValueComponent) c).getValue();
		} else if (c instanceof JComboBox) {
			return getComboValue((JComboBox) c, boundedLabel);
		} else if (c instanceof JButton) {
			return ((JButton) c).getText();
		} else if ((Object) c instanceof Table) {
			return ((Table) (Object) c).getCurrent();
		} else if (c instanceof ObjectValueComponent) {
			return ((ObjectValueComponent) c).getValue();
		} else if (c instanceof ValueHolder) {
			return ((ValueHolder) c).getValue();
		} else if (c instanceof TextComponent) {
			return ((TextComponent) c).getText();
		} else if (c instanceof ValueField) {
			return ((ValueField) c).getValue();
		} else
			return null;
	}

	/**
	 * Текст метки.
	 * 
	 * @param robj введенный элемент.
	 * @return текст, или null, если robj не является меткой.
	 */
	public static String getLabelText(Component robj) {
		if (robj instanceof JLabel) {
			return stripHtmlTags(((JLabel) robj).getText());
		} else {
			return null;
		}
	}

	private static String stripHtmlTags(String text) {
		String newString = unwrapTag(text);
		// When the outer tag unwraps nothing, the original string is returned unchanged; otherwise
		// a second pass removes one inner tag, so at most two levels are stripped.
		if (newString.equals(text)) {
			return text;
		}

		return unwrapTag(newString);
	}

	private static String unwrapTag(String text) {
		// Only a tag at the very start is handled; the closing tag is matched from the end, so a
		// label like bold text inside html tags with attributes in the opening tag will not match.
		if (text.startsWith("<")) {
			int closePos = text.indexOf(">");
			if (closePos != -1) {
				String tagName = text.substring(1, closePos);
				if (tagName.length() != 0) {
					int endTagPos = text.lastIndexOf("</" + tagName
							+ ">");
					if (endTagPos != -1) {
						return text.substring(closePos + 1, endTagPos);
					}
				}
			}
		}
		return text;
	}

	/**
	 * Значение, введеное в JComboBox (редактируемый или нет).
	 * 
	 * @param cb введенное поле с шаблоном.
	 * @param boundedLabel признак того, что нужно вернуть все элементы списка.
	 * @return значение, введенное в JComboBox cb.
	 */
	private static Object getComboValue(JComboBox cb, boolean boundedLabel) {
		if (boundedLabel) {
			int count = cb.getItemCount();
			// With no items an empty array is still wrapped, so the result is never null in this
			// mode.
			Object[] items = new Object[cb.getItemCount()];
			if (count > 0) {
				// записываем значения всех её элементов.
				for (int i = 0; i < count; i++) {
					items[i] = cb.getItemAt(i);
				}
			}
			return new ItemListValue(items);
		} else {
			if (cb.getSelectedItem() != null) {
				return cb.getSelectedItem();
			} else {
				return null;
			}
		}
	}
}
