/*
 * Menu item whose content is an inner panel holding a checkbox, a bold caption label and a
 * right-aligned text label. setItemText splits the given text at the first <b>, or failing that at
 * the first <p>, into caption and text, then resizes the item to the panel's width plus 10. Each
 * checkbox is registered in a static map shared by all instances, so code holding only the
 * checkbox can find its menu item through getCheckBoxOwners. setEnabled greys out the checkbox and
 * both labels together.
 */
package com.melrinia.ui;

import com.melrinia.util.MelriniaLookAndFeel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class MenuPanel extends JMenuItem { 

	private final String boldTag= "<b>";
	private final String paragraphTag= "<p>"; 
	
	JLabel textLabel;
	
	JLabel captionLabel;
	
	private JCheckBox checkBox;
	
	private JPanel panel;
	
	/**
	 * Keyed by checkbox, with the owning MenuPanel as value. Entries are added in the constructor
	 * and never removed in this class.
	 */
	private static Map checkBoxOwners= new HashMap();
	
	public MenuPanel(String text) {
		super();
		setUI(new MenuItemRenderer(this));
		setLayout(new GridBagLayout()); 
		addMouseListener(new LinkHoverListener(this));
		panel= new JPanel();
	        GridBagConstraints panelConstraints= new GridBagConstraints();
	        panelConstraints.anchor= GridBagConstraints.CENTER;
	        panelConstraints.fill= GridBagConstraints.BOTH;
	        panelConstraints.weightx= 1;
	        add(panel, panelConstraints);
	            panel.setLayout(new GridBagLayout());
	            
	            checkBox= new JCheckBox(); 
	            ComponentAlignment.setTopAlign(checkBox);
	            // Checkboxes start out checked.
	            checkBox.setSelected(true);
	            checkBoxOwners.put(checkBox, this);
	            checkBox.setOpaque(false);
	            GridBagConstraints gbc= new GridBagConstraints();
	            gbc.insets= new Insets(0,0,0,7);
	            gbc.anchor= GridBagConstraints.WEST;
	            panel.add(checkBox, gbc);
	            
	            captionLabel= new JLabel();
	        	// gbc is reused, so the checkbox's right inset must be reset to zero for the
	        	// labels.
	        	gbc.insets= new Insets(0, 0, 0, 0);
	            gbc.anchor= GridBagConstraints.WEST;
	            gbc.weightx= 1;
	            Font boldMenuFont= new Font(
	                    MetalLookAndFeel.getMenuTextFont().getName(),
	                    Font.BOLD, MetalLookAndFeel.getMenuTextFont().getSize());
	            captionLabel.setFont(boldMenuFont);
	            panel.add(captionLabel, gbc);
	            
	            // Anchoring east with weight 1 pushes the text label to the right of the caption.
	            gbc.anchor= GridBagConstraints.EAST;
	            gbc.weightx= 1;
	            textLabel= new JLabel();
	            textLabel.setFont(MetalLookAndFeel.getMenuTextFont());
	            panel.add(textLabel, gbc);
            
        panel.setOpaque(false);
        
        // The width gets 10 pixels of extra room; setItemText repeats this after the text changes.
        setPreferredSize(new Dimension(panel.getPreferredSize().width+10, panel.getPreferredSize().height));
		
        setItemText(text);
	}
	
	public void addCheckListener(ItemListener list) {
		this.checkBox.addItemListener(list);
	}
	
	public JCheckBox getCheckBox() {
		return checkBox;
	}
	
	public JLabel getTextLabel() {
		return textLabel;
	}
	
	public static Map getCheckBoxOwners() {
		return checkBoxOwners;
	}
	
	public String getItemText() {
		return this.textLabel.getText();
	}
	
	@Override
	public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        this.checkBox.setEnabled(isEnabled);
        // Both labels switch between the look and feel's normal and disabled menu colors.
        ColorUIResource forgeround= isEnabled 
        		? MelriniaLookAndFeel.getMenuForeground() 
        		: MelriniaLookAndFeel.getMenuDisabledForeground();
        this.textLabel.setForeground(forgeround);
        this.captionLabel.setForeground(forgeround);
    }
	
	public void setItemText(String text) {
		if (text != null) {
			// set caption to bold label
			int tagBold= text.indexOf(this.boldTag);
			// Without <b>, <p> is tried. With neither, only textLabel is set and captionLabel
			// keeps its previous text.
			if (tagBold == -1) {
				int tagPar= text.indexOf(this.paragraphTag);
				if (tagPar == -1) {
					textLabel.setText(text);
				} else {
					String caption= text.substring(0, tagPar);
					// boldTag and paragraphTag both have three characters, so this skips the <p>
					// marker.
					String text1= text.substring(tagPar+this.boldTag.length());
					
					captionLabel.setText(caption);
					// Unlike the <b> case, the caption here takes the text label's plain font.
					captionLabel.setFont(textLabel.getFont());
					textLabel.setText(text1);
				}
			} else {
				// "Save<b>Ctrl+S" gives the caption Save in bold and the text Ctrl+S.
				String caption= text.substring(0, tagBold);
				String text1= text.substring(tagBold+this.boldTag.length());
				
				captionLabel.setText(caption);
				textLabel.setText(text1);
			}
			// Only the width is recomputed; the current preferred height is kept.
			setPreferredSize(new Dimension(panel.getPreferredSize().width+10, getPreferredSize().height));
        }
	}
	
}
