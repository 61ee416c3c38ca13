/*
 * Shows and edits two user settings, a refresh period in minutes and whether balloon messages
 * appear, laid out with a GridBagLayout and labelled from the "rc/GeneralPanel" resource bundle.
 * loadSettings copies values from "param" child elements of a user XML element into the controls,
 * and getSettings reads the controls back into a map under the same two keys, so a load followed
 * by a save round-trips them.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Панель общих настроек: период обновления и показ всплывающих сообщений
 */
public class GeneralSettingsPanel extends JPanel {
  private JTextField refreshPeriodField;
  private JCheckBox  showBallonCheckBox;
  /**
   * Loaded as the fields are initialised, before the constructor body runs, so the label texts are
   * available when the constructor builds the controls.
   */
  private ResourceBundle resources = BundleLoader.loadBundle(getClass(),  "rc/GeneralPanel");
  
  public GeneralSettingsPanel() {
    setLayout(new GridBagLayout());
    
    final int top    = 2;
    final int bottom = 2;
    final int left   = 9;
    final int end    = 3;
    // Right inset used for the label and field that sit left of the "min" label and for the
    // checkbox, while "end" is used for the row's last component.
    final int n      = 2;
    
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    JLabel refreshLabel = new JLabel(resources.getString("refreshPeriod"));
    gbc.insets = new Insets(top, left, bottom, n);
    add(refreshLabel, gbc);
    
    refreshPeriodField = new CommandTextField();
    refreshPeriodField.setColumns(3);
    refreshPeriodField.setDocument(new MaxLengthDocument(3));
    add(refreshPeriodField, gbc);
    
    JLabel minLabel = new JLabel(resources.getString("min"));
    gbc.insets = new Insets(top, left, bottom, end);
    gbc.weightx = 1.0;
    // REMAINDER ends the first row after the "min" label; since gridwidth is never reset, the
    // checkbox also spans a whole row and lands on the next row.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(minLabel, gbc);
    
    showBallonCheckBox = new JCheckBox(resources.getString("showBallon"));
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(top, left, bottom, n);
    // With weighty 1.0 and a NORTHWEST anchor the checkbox takes all spare height and stays at the
    // top left, so the controls stay at the top of a taller panel.
    gbc.weighty = 1.0;
    add(showBallonCheckBox, gbc);
  }
  
  /**
   * Загрузка параметра
   */
  public void loadSettings(XmlElement userElement) {
    // A missing param leaves the field's current text unchanged.
    XmlElement refreshParam = userElement.selectElement("param[@NAME=refreshPeriod]");
    if (refreshParam != null) {
      String refreshPeriod = refreshParam.getAttribute("VALUE");
      refreshPeriodField.setText(refreshPeriod);
    }
    XmlElement showBallonParam = userElement.selectElement("param[@NAME=showBallon]");
    if (showBallonParam != null) {
      String showBallon = showBallonParam.getAttribute("VALUE");
      // A param with no VALUE attribute selects the checkbox; otherwise Boolean.valueOf gives true
      // only for "true" in any letter case, so "yes" or "1" clear it.
      if(showBallon == null) {
        showBallonCheckBox.setSelected(true);
      } else {
        showBallonCheckBox.setSelected(Boolean.valueOf(showBallon).booleanValue());
      }
    }
  }
  
  public Map<String, String> getSettings() {
    Map<String, String> settings = new HashMap<String, String>();
    // The text is stored as typed, with no number check.
    settings.put("refreshPeriod", refreshPeriodField.getText());
    settings.put("showBallon", new Boolean(showBallonCheckBox.isSelected()).toString());
    return settings;
  }
}
