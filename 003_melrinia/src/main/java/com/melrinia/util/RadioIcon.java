/*
 * Replaces the standard radio-button look with icons that IconBase builds from four image
 * resources under rc/.
 */
package com.melrinia.util;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * Отображение радиокнопки. 
 * Перерисовывается стандартная радиокнопка.
 * @see IconBase
 */
public class RadioIcon extends IconBase implements Serializable, Icon, UIResource {
	public RadioIcon() {
		super("rc/radio_on.png", "rc/radio.png", "rc/radio_on_disabled.png", "rc/radio_disabled.png");
	}
}
