/*
 * Panel showing the "infoText" string from a bundle loaded once per class, centered with tall
 * internal padding.
 */
package com.melrinia.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class InfoCard extends JPanel
{
  private static ResourceBundle bundle = BundleLoader.loadBundle(InfoCard.class, "rc/InformationPanel");

  public InfoCard()
  {
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    String sText = bundle.getString("infoText");
    JLabel lblText = new JLabel();
    lblText.setText(sText);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(2, 10, 0, 5);
    gbc.ipady = 130;
    add(lblText, gbc);
    // The empty second label takes all the extra space, so the text label is not stretched.
    gbc.weighty = 1;
    gbc.weightx = 1;
    add(new JLabel(), gbc);
  }
}
