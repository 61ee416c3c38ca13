/*
 * Wraps a single system tray icon that can blink by swapping a full and an empty image on a Swing
 * timer. getInstance creates the one instance lazily. show must be called to place the icon in the
 * tray; after that startBlink and stopBlink control the blinking, and the other methods pass
 * listeners, tooltip, menu and messages through to the icon.
 */
package com.melrinia.ui;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.Timer;
import java.awt.event.ActionEvent;

public class TrayNotifier
{
	private static final int TICK_INTERVAL_MS = 600;

	private TrayIcon trayIcon;
	private Image fullImage;
	private Image emptyImage;
	private Image currentImage = null;
	private Timer blinkTimer;
	
	private static TrayNotifier instance;
	
	public static TrayNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new TrayNotifier();
		}
		
		return instance;
	}
	
	private TrayNotifier()
	{
		fullImage = BundleLoader.loadImage(TrayNotifier.class, "rc/fullTicker.gif");
		emptyImage = BundleLoader.loadImage(TrayNotifier.class, "rc/emptyTicker.gif");
		
		trayIcon = new TrayIcon(fullImage, "Тикер");
		trayIcon.setImageAutoSize(true);
		
		// The timer fires every 600 ms, and each tick calls toggleImage on the event dispatch
		// thread.
		blinkTimer = new Timer(TICK_INTERVAL_MS, new ButtonActionListener2(this));
	}
	
	public void show() throws AWTException
	{
		SystemTray.getSystemTray().add(trayIcon);
	}
	
	public void setTooltip(String tip)
	{
		trayIcon.setToolTip(tip);
	}
	
	public void startBlink()
	{
		blinkTimer.start();
	}
	
	public void stopBlink()
	{
		blinkTimer.stop();
		// Stopping restores the full image but leaves currentImage as it was, so the next blink
		// starts from whichever image toggleImage last set.
		trayIcon.setImage(fullImage);
	}
	
	public boolean isBlinking()
	{
		return blinkTimer.isRunning();
	}
	
	final void toggleImage()
	{
		// currentImage is null before the first tick, so the first tick after creation shows the
		// empty image.
		if (currentImage == null || currentImage.equals(fullImage))
		{
			setImage(emptyImage);
		}
		else
		{
			setImage(fullImage);
		}
	}
	
	private void setImage(Image image)
	{
		trayIcon.setImage(image);
		currentImage = image;
	}
	
	public void addActionListener(ActionListener listener)
	{
		trayIcon.addActionListener(listener);
	}
	
	public void addMouseListener(MouseListener listener)
	{
		trayIcon.addMouseListener(listener);
	}
	
	public void setPopupMenu(PopupMenu menu)
	{
		trayIcon.setPopupMenu(menu);
	}
	
	public void showMessage(String caption, String text)
	{
		trayIcon.displayMessage(caption, text, TrayIcon.MessageType.INFO);
	}

    static class ButtonActionListener2 implements ActionListener {
    	final TrayNotifier owner;

    	ButtonActionListener2(TrayNotifier owner) {
    		this.owner = owner;
    	}

    	public void actionPerformed(ActionEvent ae) {
    		owner.toggleImage();
    	}
    }
}
