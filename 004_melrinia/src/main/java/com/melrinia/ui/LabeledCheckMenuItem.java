/*
 * Builds a menu item that shows a checkbox, a bold prefix label and a main label inside an inner
 * panel, with its UI replaced by MenuItemNoTextUI. A static map links every checkbox created here
 * back to its item, so an item listener that only receives the checkbox can find the item.
 * setLabelText splits the given text into prefix and main text and recomputes the preferred width,
 * while setEnabled keeps the checkbox and label colors in step with the item's state.
 */
package com.melrinia.ui;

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

/**
 * шаблон для пунктов меню
 */
public class LabeledCheckMenuItem extends JMenuItem {
    private final String boldTag = "<b>";
    private final String paragraphTag = "<p>";

    /**
     * The constructor adds one entry per instance, and this class never removes them, so items
     * stay reachable from here.
     */
    private static Map itemsByCheckBox = new HashMap(); // для доступа к элементу по его чекбоксу
    JLabel mainLabel;
    JLabel prefixLabel;
    private JCheckBox checkBox;
    private JPanel checkPanel;


    public LabeledCheckMenuItem(String labelText) {
        setUI(new MenuItemNoTextUI(this));
        setLayout(new GridBagLayout());
        addMouseListener(new HoverColorListener(this));

        checkPanel = new JPanel();
        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.anchor = GridBagConstraints.CENTER;
        panelConstraints.fill = GridBagConstraints.BOTH;
        // The panel takes all spare width so the labels inside can spread across the whole item.
        panelConstraints.weightx = 1;
        add(checkPanel, panelConstraints);

        checkPanel.setLayout(new GridBagLayout());
        checkBox = new JCheckBox();
        ComponentAlignment.setTopAlign(checkBox);
        // Every item starts checked.
        checkBox.setSelected(true);
        itemsByCheckBox.put(checkBox, this);
        checkBox.setOpaque(false);
        GridBagConstraints cbConstraints = new GridBagConstraints();
        // A 7 px gap separates the checkbox from the prefix text.
        cbConstraints.insets = new Insets(0, 0, 0, 7);
        cbConstraints.anchor = GridBagConstraints.WEST;
        checkPanel.add(checkBox, cbConstraints);

        prefixLabel = new JLabel();
        GridBagConstraints prefLblConstraints = new GridBagConstraints();
        prefLblConstraints.insets = new Insets(0, 0, 0, 0);
        prefLblConstraints.anchor = GridBagConstraints.WEST;
        // Prefix and main labels both get weight 1, with WEST and EAST anchors, so the prefix hugs
        // the left and the main text the right.
        prefLblConstraints.weightx = 1;
        Font boldFont = new Font(MetalLookAndFeel.getMenuTextFont().getName(),
                                 Font.BOLD,
                                 MetalLookAndFeel.getMenuTextFont().getSize());
        prefixLabel.setFont(boldFont);
        checkPanel.add(prefixLabel, prefLblConstraints);

        GridBagConstraints mainLblConstraints = new GridBagConstraints();
        mainLblConstraints.anchor = GridBagConstraints.EAST;
        mainLblConstraints.weightx = 1;
        mainLabel = new JLabel();
        mainLabel.setFont(MetalLookAndFeel.getMenuTextFont());
        checkPanel.add(mainLabel, mainLblConstraints);

        checkPanel.setOpaque(false);

        // Width is the inner panel's width plus 10 px of padding; setLabelText repeats this once
        // the labels hold text.
        setPreferredSize(new Dimension(checkPanel.getPreferredSize().width + 10, checkPanel.getPreferredSize().height));

        setLabelText(labelText);
    }


    /**
     * @param listener слушатель нажатий на чекбокс
     */
    public void setCheckListener(ItemListener listener) {
        checkBox.addItemListener(listener);
    }

    public JCheckBox getCheckBox() {
        return checkBox;
    }


    public JLabel getMainLabel() {
        return mainLabel;
    }

    /**
     * перечень всех экземпляров для доступа к конкретному пункту по конкретному чекбоксу
     */
    public static Map getItemsByCheckBox() {
        return itemsByCheckBox;
    }


    /**
     * returns the text of the main label
     */
    public String getLabelText() {
        return mainLabel.getText();
    }

    /**
     * enables label and checkbox, changes color
     */
    public void setEnabled(boolean enabled) {
        // The labels are plain children and don't follow the item's enabled state by themselves,
        // so they are recolored here and the checkbox is switched too.
        super.setEnabled(enabled);

        checkBox.setEnabled(enabled);

        ColorUIResource fgColor =
                (enabled) ? AppLookAndFeel.getMenuForeground() : AppLookAndFeel.getMenuDisabledForeground();
        mainLabel.setForeground(fgColor);
        prefixLabel.setForeground(fgColor);
    }


    /**
     * Splits at the first "<b>", or, if there is none, at the first "<p>": text before the tag
     * goes to the prefix label, text after it to the main label, e.g. "Inbox<b>12" gives prefix
     * "Inbox" and main "12". With "<p>" the prefix takes the main label's non-bold font. Text
     * without either tag replaces only the main label and leaves any earlier prefix; null changes
     * nothing.
     */
    public void setLabelText(String labelText) {
        if (labelText != null) {
            int boldTagIndex = labelText.indexOf(boldTag);
            if (boldTagIndex == -1) {
                int paragraphTagIndex = labelText.indexOf(paragraphTag);
                if (paragraphTagIndex == -1) {
                    //no prefix and separator
                    mainLabel.setText(labelText);
                }
                else {
                    String prefix = labelText.substring(0, paragraphTagIndex);
                    String label = labelText.substring(paragraphTagIndex + boldTag.length());
                    prefixLabel.setText(prefix);
                    prefixLabel.setFont(mainLabel.getFont());
                    mainLabel.setText(label);
                }
            }
            else {
                String prefix = labelText.substring(0, boldTagIndex);
                String label = labelText.substring(boldTagIndex + boldTag.length());
                prefixLabel.setText(prefix);
                mainLabel.setText(label);
            }

            //checkbox label width changed
            setPreferredSize(
                    new Dimension(checkPanel.getPreferredSize().width + 10, getPreferredSize().height));
        }
    }
}
