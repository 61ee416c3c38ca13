/*
 * Replaces Swing's shared PopupFactory with a wrapper that shifts popups and wraps each one in a
 * ShadowPopup. install wraps the current shared factory once, unless Options disables shadows or a
 * wrapper is already installed. uninstall puts the wrapped factory back. getPopup builds the plain
 * popup through the superclass, not through the stored delegate.
 */
package com.melrinia.support;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public final class ShadowPopupFactory extends PopupFactory
{
	final static String H_SHADOW_KEY = "jgoodies.hShadowBg";
	final static String V_SHADOW_LEFT_KEY = "jgoodies.vShadowBgL";
	final static String V_SHADOW_RIGHT_KEY = "jgoodies.vShadowBgR";
	private final PopupFactory delegate;

	private ShadowPopupFactory(PopupFactory delegate)
	{
		this.delegate = delegate;
	}

	public static void install()
	{
		if (Options.popupShadowsDisabled) {
			return;
		}

		PopupFactory popupFactory = PopupFactory.getSharedInstance();
		if ((popupFactory instanceof ShadowPopupFactory)) {
			return;
		}

		PopupFactory shadowFactory = new ShadowPopupFactory(popupFactory);
		PopupFactory.setSharedInstance(shadowFactory);
	}

	public static void uninstall()
	{
		PopupFactory popupFactory = PopupFactory.getSharedInstance();
		if (!(popupFactory instanceof ShadowPopupFactory)) {
			return;
		}

		PopupFactory originalFactory = ((ShadowPopupFactory)popupFactory).delegate;
		PopupFactory.setSharedInstance(originalFactory);
	}

	@Override
	public Popup getPopup(Component owner, Component contents, int x, int y)
	{
		// A popup whose owner is not a combo box is shifted 10 pixels left, so x 100 becomes 90
		// for both the plain popup and its shadow.
		if ((owner != null) && (!(owner instanceof JComboBox))) {
			x -= 10;
		}
		Popup plainPopup = super.getPopup(owner, contents, x, y);
		return ShadowPopup.create(owner, contents, x, y, plainPopup);
	}
}
