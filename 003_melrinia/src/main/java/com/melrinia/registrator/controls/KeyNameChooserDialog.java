/*
 * Shows a modal dialog for choosing a key alias. It lists the key names of the storage currently
 * bound to KeyStorageHelper and offers an editable alias field preset from the given
 * KeyAliasField. Selecting a list entry copies it into the alias field. Double-clicking an entry,
 * pressing Choose or an action in the alias field writes the value back to the KeyAliasField and
 * closes the dialog; Cancel closes it without writing.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.AliasTextField;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.primitives.KeyAliasField;
import com.melrinia.security.KeyStorageHelper;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class KeyNameChooserDialog implements ActionListener, MouseListener,ListSelectionListener {
    private JDialog dialog;
    private JList keyList;
    private AliasTextField aliasField;
    private JButton chooseButton;
    /**
     * The field that receives the chosen alias; its current value also seeds the alias field.
     */
    private KeyAliasField keyAliasField;
    
    public KeyNameChooserDialog(KeyAliasField keyAliasField) {
        // The key names are read once, before the dialog is built, so later storage changes do not
        // show in the list.
        Enumeration names = KeyStorageHelper.getInstance().getKeyStorage().getKeyNames().elements();
        this.keyAliasField = keyAliasField;
        dialog = new JDialog(WizardFrame.getFrame(), Scenario.getInstance().getLocalizedString("storage_key"));
        dialog.setModal(true);
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        dialog.getContentPane().setLayout(gb);

        JLabel l = new JLabel(Scenario.getInstance().getLocalizedString("list_key_name"));
        Font f = l.getFont();
        l.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The title label and the list each take a whole row; only the list gets weighty, so it
        // absorbs any extra height.
        c.insets = new Insets(1, 0, 1, 0);
        gb.setConstraints(l, c);
        dialog.getContentPane().add(l);

        keyList = new JList(new DefaultListModel());
        keyList.addListSelectionListener(this);
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        dialog.getContentPane().add(new JScrollPane(keyList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), c);
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;

        l = new JLabel(Scenario.getInstance().getLocalizedString("key_alias"));
        l.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        // The alias row is a label of width 1 followed by the field with REMAINDER.
        c.gridwidth = 1;
        gb.setConstraints(l, c);
        dialog.getContentPane().add(l);

        aliasField = new AliasTextField();
        aliasField.addActionListener(this);
        aliasField.setColumns(20);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets.left = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        gb.setConstraints(aliasField, c);
        dialog.getContentPane().add(aliasField);
        c.fill = GridBagConstraints.NONE;

        chooseButton = new JButton(Scenario.getInstance().getLocalizedString("choose"));
        chooseButton.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        chooseButton.addActionListener(this);
        // Choose spans two columns with weightx 1, anchored east, which pushes it and Cancel to
        // the right of the last row.
        c.gridwidth = 2;
        c.weightx = 1;
        c.anchor = GridBagConstraints.EAST;
        gb.setConstraints(chooseButton, c);
        dialog.getContentPane().add(chooseButton);

        JButton cancelButton = new JButton(Scenario.getInstance().getLocalizedString("cancel"));
        cancelButton.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        cancelButton.addActionListener(this);
        c.weightx = 0;
        c.insets = new Insets(1,3,0,0);
        gb.setConstraints(cancelButton, c);
        dialog.getContentPane().add(cancelButton);

        // Preset before the list is filled; adding elements changes no selection, so this value
        // stays until the user selects an entry.
        aliasField.setText((String)keyAliasField.getValue2());

        while (names.hasMoreElements())
            ((DefaultListModel) keyList.getModel()).addElement(((String) names.nextElement()).toString());

        // Added after the model is filled; double clicks are handled in mouseClicked.
        keyList.addMouseListener(this);

        dialog.pack();
        dialog.setLocationRelativeTo(WizardFrame.getFrame());
        // Because the dialog is modal, show() blocks here until one of the handlers disposes it.
        dialog.show();

    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Cancel is the only other action source, so it skips straight to dispose without changing
        // the alias.
        if (ae.getSource() == chooseButton || ae.getSource() == aliasField) {
            if (aliasField.getText().trim().length() == 0) {
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                Scenario.getInstance().getLocalizedString("empty_alias"));
                // The exception is thrown before dispose, so an empty or blank alias leaves the
                // dialog open and the KeyAliasField unchanged.
                throw new IllegalArgumentException("empty_alias");
            } 
            // The written alias is trimmed: for example, "  key1 " becomes "key1".
            keyAliasField.setValue(aliasField.getText().trim());
                
        }
        dialog.dispose();
    }
    
    @Override
    public void mouseClicked(MouseEvent me) {
        // Double click picks the selected key name
        if (me.getClickCount() > 1) {
            // The lead selection is the entry the first click selected; the name is written
            // exactly as listed, without trimming.
            String chosen = (String)((DefaultListModel)keyList.getModel()).getElementAt(keyList.getLeadSelectionIndex());
            if (chosen != null) {
                keyAliasField.setValue(chosen);
                dialog.dispose();
            }
        }
    }
    
    @Override
    public void mouseEntered(java.awt.event.MouseEvent mouseEvent) {
    }
    
    @Override
    public void mouseExited(java.awt.event.MouseEvent mouseEvent) {
    }
    
    @Override
    public void mousePressed(java.awt.event.MouseEvent mouseEvent) {
    }
    
    @Override
    public void mouseReleased(java.awt.event.MouseEvent mouseEvent) {
    }
    
    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Copies the selected name into the alias field so it can be edited before Choose; Choose
        // is enabled on every selection change.
        aliasField.setText( (String)((DefaultListModel)keyList.getModel()).getElementAt(keyList.getLeadSelectionIndex()) );
        chooseButton.setEnabled(true);
    }
    
}
