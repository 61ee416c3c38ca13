/*
 * Modal dialog asking for the number of table rows and columns and the table width in percent. OK
 * validates all three fields as positive integers, stores them, sets the result code to 0 and
 * hides the dialog. Any other button hides it and leaves the code at STATUS_CANCEL. Callers show
 * the dialog, then check getResultCode before using getRows, getCols and getWidthPercent.
 */
package com.melrinia.util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class TablePropertiesDialog extends JDialog implements ActionListener
{
    /**
     * Field initializers run in declaration order, so these helpers run before resources is
     * assigned and must not use it; createLabel is called only from the constructor. Defaults are
     * 3 rows, 3 columns and 100 percent.
     */
    private JTextField rowsField = createNumberField(2, 3);
    private JTextField colsField = createNumberField(2, 3);
    private JTextField widthField = createNumberField(3, 100);
    private JButton okButton = createButton("OK", "OK");
    private JButton cancelButton = createButton("\u041e\u0442\u043c\u0435\u043d\u0430", "Cancel");

    private ResourceManager resources = ResourceManager.getInstance();

    private static final int STATUS_CANCEL = 2;

    private int rows;    
    private int cols;    
    private int widthPercent;    
    private int resultCode = STATUS_CANCEL;
    
    public TablePropertiesDialog(Window a_parent)
    {
        super(a_parent);

        setMinimumSize(new Dimension(230, 0));
        setLocationRelativeTo(a_parent);
        
        setTitle(resources.getString("table_properties"));

        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // REMAINDER puts each label and each field on its own full-width row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 10, 0, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;

        GridBagConstraints labelConstraints = (GridBagConstraints) constraints.clone();
        labelConstraints.insets = new Insets(9, 13, 0, 5);
        
        add(createLabel("rows_number"), labelConstraints);
        // Only the first label gets the larger top gap and later labels use 3, because
        // GridBagLayout copies the constraints when a component is added.
        labelConstraints.insets.top = 3;
        add(rowsField, constraints);

        add(createLabel("cols_number"), labelConstraints);
        add(colsField, constraints);

        add(createLabel("table_width_percent"), labelConstraints);
        add(widthField, constraints);
        
        constraints.insets = new Insets(16, 0, 8, 0);
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.gridwidth = 1;
        // With weightx 1 and an east anchor, the OK cell takes the spare width, which pushes both
        // buttons to the right edge.
        add(okButton, constraints);
        
        // Changing the insets after OK is added affects only Cancel, for the same copying reason.
        constraints.insets.right = 5;
        constraints.weightx = 0.0;
        add(cancelButton, constraints);

        setModal(true);
        pack();
    }

    private JLabel createLabel(String a_name)
    {
        JLabel label = new JLabel(resources.getString(a_name));
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        return label;
    }
    
    private JFormattedTextField createNumberField(int a_maxLength, int a_value)
    {
        try
        {
            AliasTextField tf = new AliasTextField();
            tf.setValue(a_value);
            // accepts up to a_maxLength digits
            tf.setFormat(FieldFormatter.createFormat("text",  a_maxLength + ";!0123456789") ,true);
            
            return tf;
        }
        catch (ParseException e)
        {
            return null;
        }
    }
    
    private JButton createButton(String a_text, String a_command)
    {
        JButton button = new JButton(a_text);
        button.addActionListener(this);
        button.setActionCommand(a_command);

        // Both buttons get a fixed 70 by 32 size, so the layout cannot stretch or shrink them.
        Dimension buttonSize = new Dimension(70, 32);
        button.setPreferredSize(buttonSize);
        button.setMinimumSize(buttonSize);
        button.setMaximumSize(buttonSize);
        
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        
        return button;
    }
    
    public void actionPerformed(ActionEvent a_event)
    {
        // An OK with bad input keeps the dialog open after the error message; every other command
        // closes it without touching resultCode.
        if ("OK".equals(a_event.getActionCommand()))
        {
            if (validateInput())
            {
                resultCode = 0;
                setVisible(false);
            }
        }
        else
            setVisible(false);        
    }

    private boolean validateInput()
    {
        try
        {
            // Fields parse in the order rows, cols, width, and the first failure stops the rest,
            // so earlier values may already be overwritten when false is returned.
            rows = parsePositiveInt(rowsField.getText(), "rows_number");
            cols = parsePositiveInt(colsField.getText(), "cols_number");
            widthPercent = parsePositiveInt(widthField.getText(), "table_width_percent");

            return true;
        }
        catch (RuntimeException e)
        {
            JOptionPane.showMessageDialog(
                this,
                e.getMessage(),
                resources.getString("error"),
                JOptionPane.ERROR_MESSAGE);
            
            return false;
        }
    }
    
    private int parsePositiveInt(String text, String nameKey)
    {
        // Blank text gives the specify-all message; the text is trimmed only for this check, so
        // parseInt still sees any spaces.
        if (text.trim().length() == 0)
            throw new RuntimeException(resources.getString("specify_all_the_properties"));
        
        String errorMsg = resources.getString("wrong_property_value") + " '" + resources.getString(nameKey) + "'";
        int result;
        try
        {
            result = Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            throw new RuntimeException(errorMsg);
        }
        
        // Zero and negative values are rejected. No upper bound is checked here, so the width can
        // exceed 100, up to the field's three digits.
        if (result <= 0)
            throw new RuntimeException(errorMsg);
        
        return result;
    }
        
    public int getRows()
    {
        return rows;
    }
    
    public int getCols()
    {
        return cols;
    }

    public int getWidthPercent()
    {
        return widthPercent;
    }

    public int getResultCode()
    {
        // 0 after an accepted OK, otherwise 2.
        return resultCode;
    }
}
