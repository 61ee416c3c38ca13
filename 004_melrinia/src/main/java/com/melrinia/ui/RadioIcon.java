/*
 * Radio-button icon built from four state images: selected and unselected, each enabled and
 * disabled.
 */
package com.melrinia.ui;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

public class RadioIcon
	extends ImageStateIcon
	implements Serializable, Icon, UIResource
{
	public RadioIcon() {
		super("rc/radio_on.png", "rc/radio.png",
				"rc/radio_on_disabled.png", "rc/radio_disabled.png");
	}
}
