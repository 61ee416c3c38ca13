/*
 * Small panel that shows a task's image above a centered, read-only text label and switches the
 * image according to a status code. The constructor creates the label and an ImageCanvas before
 * buildLayout, which adds both, loads the images and applies STATUS_NONE, so both components must
 * exist by then. Status values double as image keys in the canvas: WAIT, OK and ERROR have their
 * own images, while NONE disables the canvas, which holds a grayscale copy of the task image as
 * its disabled image.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import com.melrinia.awtx.ImageLoader;
import com.melrinia.awtx.Theme;
import com.melrinia.awtx.WindowUtils;

public class TaskItemPanel extends JPanel {
	
	public static final int WIDTH = 50;
	public static final int HEIGHT = 50;
	
	/**
	 * Status codes; 1 to 3 are also the keys under which loadIcons stores images.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_WAIT = 1;
	public static final int STATUS_OK = 2;
	public static final int STATUS_ERROR = 3;
	
	private JTextPane label;
	private ImageCanvas statusIcon;	
	
	private int status;
	private String taskName;

	public TaskItemPanel(String taskName) {
		this(taskName, "New item");
	}
	
	public TaskItemPanel(String taskName, String label) {
		this.taskName = taskName;
				
		status = STATUS_NONE;
	
		
		this.label = new JTextPane();
		this.label.setText(label);
		this.label.setBorder(BorderFactory.createEmptyBorder());
		this.label.setEditable(false);
		this.label.setOpaque(false);
		
		SimpleAttributeSet attrs = new SimpleAttributeSet();		
		StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_CENTER );		
		StyleConstants.setFontFamily(attrs, Theme.getInstance().getFont().getFamily());
		// Centers the label and sets the theme's font family over the length of the label's
		// initial text.
		this.label.getStyledDocument().setParagraphAttributes(0, label.length(), attrs, true);		
		
		
		
		statusIcon = new ImageCanvas();
		
		setOpaque(false);		
		
		buildLayout();
	}	
	
	private void buildLayout() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.anchor = GridBagConstraints.NORTH;
		// REMAINDER ends each row, so the image sits above the label, both anchored to the top.
		c.gridwidth = GridBagConstraints.REMAINDER;
	
		
		add(statusIcon, c);
		add(label, c);
		
		
		loadIcons();
		setStatus(STATUS_NONE);
		
		// The size comes out as 50 by 60, with 10 pixels of height added to HEIGHT.
		setSize(WIDTH, HEIGHT + 10);
	}
	
	private void loadIcons() {
		// The task image name is built from taskName, so "mail" loads "rc/task_mail.gif"; every
		// image is looked up relative to SyncDialog.class.
		Image icon = loadImage("rc/task_" + taskName + ".gif");
		
		statusIcon.setBackgroundImage(icon);
		statusIcon.setDisabledImage(toGrayscale(icon));
	
		statusIcon.putIcon(STATUS_WAIT, loadImage("rc/task_status_wait.gif"));
		statusIcon.putIcon(STATUS_OK, loadImage("rc/task_status_ok.gif"));
		statusIcon.putIcon(STATUS_ERROR, loadImage("rc/task_status_error.gif"));
		
		
	}
	
	private static Image loadImage(String name) {
		ImageLoader loader = new ImageLoader(SyncDialog.class, name);
		return loader.getImage();
	}
	
	public static Image toGrayscale(Image image) {
		RGBImageFilter filter = WindowUtils.createDisabledFilter();
	    ImageProducer producer = new FilteredImageSource(image.getSource(), filter); 
	    return Toolkit.getDefaultToolkit().createImage(producer);	    
	}
		
	
	/**
	 * Any status other than STATUS_NONE enables the canvas and selects the image whose key equals
	 * the status.
	 */
	public void setStatus(int status) {
		this.status = status;
		
		if (status == STATUS_NONE) {
			label.setForeground(new Color(66, 66, 66));
			statusIcon.setEnabled(false);
		} else {
			statusIcon.setEnabled(true);
			statusIcon.setSelectedIndex(status);
		}
		
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setText(String text) {
		label.setText(text);
	}


}
