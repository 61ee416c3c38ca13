/*
 * Builds a panel of read-only account details: a heading, the login, an expiry value and an advice
 * line, with texts taken from a resource bundle. One GridBagConstraints object is reused for every
 * component, so each add depends on the anchor, insets and width left by the steps before it.
 * Setters replace the shown texts after construction.
 */
package com.melrinia.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConfirmCard extends JPanel
{
    private JLabel accountCreatedLabel;

    private JLabel adviseLabel;

    private JTextField loginField;

    private JTextField bestBeforeField;

    /**
     * Loaded when the field is initialized, before the constructor body runs, so the bundle is
     * ready when the labels are created.
     */
    private ResourceBundle bundle = BundleLoader.loadBundle(this.getClass(),
            "rc/ConfirmRegistryPanel_ru_RU");

    public ConfirmCard()
    {
        super();
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        accountCreatedLabel = new JLabel(bundle.getString("accountCreated"));
        constraints.anchor = GridBagConstraints.WEST;
        // The extra 20 bottom pixels set the heading apart from the rows below. REMAINDER ends the
        // row, so the heading sits alone.
        constraints.insets = new Insets(5, 5, 5 + 20, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(accountCreatedLabel, constraints);
        JLabel loginLabel = new JLabel(bundle.getString("yourLogin"));
        constraints.anchor = GridBagConstraints.EAST;
        // Label and field rows start 40 pixels in. A gridwidth of 1 keeps a label and its field on
        // the same row.
        constraints.insets = new Insets(5, 40, 5 - 5, 5);
        constraints.gridwidth = 1;
        add(loginLabel, constraints);
        loginField = new CommandTextField();
        loginField.setColumns(30);
        loginField.setEditable(false);
        constraints.insets = new Insets(5, 0, 5 - 5, 5);
        add(loginField, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // An empty label with REMAINDER closes the row, so the next label starts a new one.
        add(new JLabel(), constraints);
        JLabel bestBeforeLabel = new JLabel(bundle.getString("bestBefore"));
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 40, 5 + 20, 5);
        add(bestBeforeLabel, constraints);
        bestBeforeField = new CommandTextField();
        bestBeforeField.setColumns(9);
        bestBeforeField.setEditable(false);
        // The field is left-aligned, while the expiry label just before it kept the EAST anchor
        // set for the login row.
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(5, 0, 5 + 20, 5);
        add(bestBeforeField, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(new JLabel(), constraints);
        String pre1 = bundle.getString("advise");
        adviseLabel = new JLabel();
        // The advice line keeps the REMAINDER width from the row before, so it takes a row of its
        // own, anchored right.
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(0, 5, 5, 5);
        adviseLabel.setText(pre1);
        add(adviseLabel, constraints);
    }

    public void setAdviseText(String string)
    {
        adviseLabel.setText(string);
    }

    public void setLogin(String text)
    {
        loginField.setText(text);
    }

    public void setBestBefore(String text)
    {
        bestBeforeField.setText(text);
    }

    public void setAccountCreated(String text)
    {
        accountCreatedLabel.setText(text);
    }
}
