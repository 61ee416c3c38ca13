/*
 * Shows a borderless, always-on-top splash dialog while the program starts; its image comes from
 * the application store. The dialog is built once, when the class is first used. showScreen and
 * hideScreen queue visibility changes on the Swing event thread. getDialog lets other code use the
 * dialog as a parent, such as for the startup error message.
 */
package com.melrinia.pc_banking.engine;


import com.melrinia.pc_banking.security.AppStore;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class PreloadScreen {
	/**
	 * The dialog is built during class initialization, so failing to read the splash image raises
	 * an initializer error on first use of any member.
	 */
	private static final JDialog DIALOG = create();
	
	private static JDialog create() {
		JDialog dialog = new JDialog((Frame) null);
		dialog.setPreferredSize(new Dimension(600, 369));
		dialog.setUndecorated(true);
		dialog.setAlwaysOnTop(true);
		dialog.setResizable(false);
		Container pane = dialog.getContentPane();
		AppStore appStore = AppStore.currentAppStore();

		try (InputStream input = appStore.getWebAppFileSecStream(appStore.getAppFile("webapp/img/icons/splash.jpg"))) {
			ImageIcon image = new ImageIcon(input.readAllBytes());
			pane.add(new JLabel(image));
		} catch (IOException e) {
			throw new RuntimeException("Ошибка при отображении окна приветствия.", e);
		}
		
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		return dialog;
	}
	
	public static void showScreen() {
		SwingUtilities.invokeLater(() -> {
			DIALOG.setVisible(true);
		});
	}
	
	public static void hideScreen() {
		SwingUtilities.invokeLater(() -> {
			if (DIALOG.isVisible()) {
				DIALOG.setVisible(false);
			}
		});
	}

	public static void setOpacity(float value) {
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = environment.getDefaultScreenDevice();

		// On screens without uniform translucency, the call is skipped and the dialog stays
		// opaque.
		if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
			DIALOG.setOpacity(value);
		}
	}

	public static JDialog getDialog() {
		return DIALOG;
	}
}
