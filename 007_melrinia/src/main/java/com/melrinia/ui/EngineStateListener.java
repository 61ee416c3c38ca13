/*
 * Turns property-change events into label updates: an "engine" event of "start" or "stop" swaps
 * between the progress and standby icons, and an "engine-state" event becomes the label text.
 */
package com.melrinia.ui;

import com.melrinia.harver.LoaderApplet;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Проперти-листенер, показывающий на перекинутом ему компоненте надписи и иконки из проперти-событий.
 * 
 */
public class EngineStateListener implements PropertyChangeListener {
	
	private String engineState = "";
	private String pendingMessage = "";
	private boolean busy;
	private final JLabel label;
	/**
	 * Icons are loaded in field initializers, which run before the constructor body, so the
	 * constructor can already show the standby icon.
	 */
	private ImageIcon progressIcon = loadIcon("rc/progress.gif");
	private ImageIcon standbyIcon = loadIcon("rc/standby.gif");
	
	public EngineStateListener(JLabel label) {
		this.label = label;
		label.setIcon(standbyIcon);
	}
	
	private static ImageIcon loadIcon(String name) {
		ImageHolder loader = new ImageHolder(LoaderApplet.class, name);
		Image image = loader.getImage();
		return new ImageIcon(image);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		String property = evt.getPropertyName();
		// The new value is cast to String, so a value of another type throws ClassCastException.
		// It is trimmed first, so " start " also matches, and any other "engine" value leaves the
		// icon unchanged.
		String value = (String) evt.getNewValue();
		if (value != null) {
			value = value.trim();
		}
		if ("engine".equals(property)) {
			if ("start".equals(value)) {
				label.setIcon(progressIcon);
			} else if ("stop".equals(value)) {
				label.setIcon(standbyIcon);
			}
		} else if ("engine-state".equals(property)) {
			label.setText(value);
		}
	}
}
