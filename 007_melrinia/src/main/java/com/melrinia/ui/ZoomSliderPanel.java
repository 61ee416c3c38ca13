/*
 * Builds a zoom control of a minus button, a slider and a plus button, and converts between slider
 * positions and zoom percentages. The slider runs from 0 to 800 and starts at 400, which is 100
 * percent; the lower half maps to 20 to 100 percent and the upper half one to one onto 100 to 500
 * percent. Callers read the level with getZoomLevel, set it with setZoom, and hear changes through
 * listeners added with addSliderListener.
 */
package com.melrinia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

public class ZoomSliderPanel extends JPanel
{
   private static final long serialVersionUID = 1L;

   private JSlider  zoomSlider=new JSlider(JSlider.HORIZONTAL,0,800,400);

   private JButton zoomOutButton;

   private JButton zoomInButton;

   private static ResourceManager messages = ResourceManager.getInstance();

	public ZoomSliderPanel()
	{
      zoomSlider.putClientProperty("Slider.paintThumbArrowShape", true);
      zoomSlider.putClientProperty("Slider.forScaling", true);
      zoomSlider.putClientProperty("JComponent.sizeVariant","small");
      zoomSlider.setPaintTicks(true);
      
      zoomSlider.setMajorTickSpacing(200);
      zoomSlider.setMinorTickSpacing(100);

      zoomSlider.setPreferredSize(new Dimension(150,35));
      // Neither the slider nor the buttons take focus, which is why the keys below are bound for
      // the whole focused window.
      zoomSlider.setFocusable(false);

      zoomOutButton = new JButton();

      ComponentAlignment.setMiddleAlign(zoomOutButton);
      ImageHolder imageLoader=new ImageHolder(DialogController.class,"rc/minus.gif");
      zoomOutButton.setIcon(new ImageIcon(imageLoader.getImage()));
      zoomOutButton.setBorder(null);
      zoomOutButton.setBorderPainted(false);
      zoomOutButton.setContentAreaFilled(false);
      imageLoader=new ImageHolder(DialogController.class,"rc/minus_pressed.gif");
      zoomOutButton.setPressedIcon(new ImageIcon(imageLoader.getImage()));
      imageLoader=new ImageHolder(DialogController.class,"rc/minus_rollover.gif");
      zoomOutButton.setRolloverIcon(new ImageIcon(imageLoader.getImage()));
      zoomOutButton.setPreferredSize(new Dimension(21,21));
      zoomOutButton.setToolTipText(messages.getString("tooltip.minusButton"));
      zoomOutButton.addActionListener(new ActionDelegateListener(this));
      zoomOutButton.setFocusable(false);
      
      zoomInButton = new JButton();

      ComponentAlignment.setMiddleAlign(zoomInButton);
      imageLoader=new ImageHolder(DialogController.class,"rc/plus.gif");
      zoomInButton.setIcon(new ImageIcon(imageLoader.getImage()));
      zoomInButton.setBorder(null);
      zoomInButton.setBorderPainted(false);
      zoomInButton.setContentAreaFilled(false);
      imageLoader=new ImageHolder(DialogController.class,"rc/plus_pressed.gif");
      zoomInButton.setPressedIcon(new ImageIcon(imageLoader.getImage()));
      imageLoader=new ImageHolder(DialogController.class,"rc/plus_rollover.gif");
      zoomInButton.setRolloverIcon(new ImageIcon(imageLoader.getImage()));
      zoomInButton.setPreferredSize(new Dimension(21,21));

      zoomInButton.setToolTipText(messages.getString("tooltip.plusButton"));
      zoomInButton.addActionListener(new ButtonActionListener(this));
      zoomInButton.setFocusable(false);

      // Typed = and typed - run the slider's own block increment actions from anywhere in the
      // focused window; the step size is whatever the slider's look and feel uses.
      InputMap im = zoomSlider.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      im.put(KeyStroke.getKeyStroke("typed ="), "positiveBlockIncrement");
      im.put(KeyStroke.getKeyStroke("typed -"), "negativeBlockIncrement");

		setLayout(new FlowLayout(FlowLayout.LEFT,1,1));

      JPanel sliderPanel = new JPanel(new BorderLayout());
      JPanel b = new JPanel();
      // An empty 150 by 4 panel above the slider pushes it down; the 10 by 18 panels below the
      // buttons keep them at the top of their cells.
      b.setPreferredSize(new Dimension(150,4));

      sliderPanel.add(b,BorderLayout.NORTH);
      sliderPanel.add(zoomSlider);

      JPanel minusButtonPanel = new JPanel(new BorderLayout());
      b = new JPanel();
      b.setPreferredSize(new Dimension(10,18));
      minusButtonPanel.add(zoomOutButton,BorderLayout.NORTH);
      minusButtonPanel.add(b);

      JPanel plusButtonPanel = new JPanel(new BorderLayout());
      b = new JPanel();
      b.setPreferredSize(new Dimension(10,18));
      plusButtonPanel.add(zoomInButton,BorderLayout.NORTH);
      plusButtonPanel.add(b);

      add(minusButtonPanel);
      add(sliderPanel);
      add(plusButtonPanel);
	}
	
	public int getZoomLevel()
	{
	   return(sliderToZoom(zoomSlider.getValue()));
	}
	
	public int sliderToZoom(int rate)
	{
		final int zoom;	
		
		if (rate <= 400) 
		{
	        // Lower half: five slider units per percent with integer division, so 0 gives 20, 203
	        // gives 60 and 400 gives 100.
	        zoom = 20 + (rate / 5);
	    } 
		else 
	    {
	        // Upper half: one unit per percent, so 450 gives 150 and 800 gives 500.
	        zoom = rate - 300;
	    }
	    
	    return(zoom);
	}
	
	private int zoomToSlider(int zoom) 
	{
	    final int rate;
	
	    if (zoom <= 100) 
	    {
	        // Inverse of the lower half, so 60 percent gives 200; a round trip through
	        // sliderToZoom can move the slider by up to four units.
	        rate = (zoom - 20) * 5;
	    } 
	    else 
	    {
	        rate = zoom + 300;
	    }
	
	    return rate;
	}
			   
	public void addSliderListener(ChangeListener cl)
	{
	  zoomSlider.addChangeListener(cl);
	}
	
	private void runSliderAction(String actionName)
	{
	   // Runs a named action from the slider's action map, so the slider's model and its change
	   // listeners update as they do for a key press.
	   zoomSlider.getActionMap().get(actionName).actionPerformed(new ActionEvent(zoomSlider,0,null));
	}
	
			
	public void stepUp()
	{
	   runSliderAction("positiveBlockIncrement");
	}   
	
	public void stepDown()
	{
	  runSliderAction("negativeBlockIncrement");
	}
	
	public void setZoom(double zoomFactor)
	{
		// The factor is truncated to whole percent, so 1.25 gives 125 and slider 425; positions
		// below 0 or above 800 are clamped by the slider's model.
		int zoom = (int)(zoomFactor * 100);
	    int rate = zoomToSlider(zoom);
	    zoomSlider.setValue(rate);
	}

}
