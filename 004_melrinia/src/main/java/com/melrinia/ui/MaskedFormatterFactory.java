/*
 * Supplies formatters for formatted text fields. A CommandTextField gets a formatter chosen from
 * its own Format, while other fields get the default factory behavior. A DotDateFormat yields a
 * fixed digit mask with space placeholders, and a DecimalFormat yields a number formatter that
 * refuses invalid edits. Any other format yields null.
 */
package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class MaskedFormatterFactory extends DefaultFormatterFactory
{
    public MaskedFormatterFactory()
    {
        super();
    }

    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField textField)
    {
        if (textField instanceof CommandTextField)
        {
            CommandTextField ctf = (CommandTextField)textField;
            Format format = ctf.getFormat();
            return createFormatter(format);
        } else
            return super.getFormatter(textField);
    }

    public JFormattedTextField.AbstractFormatter createFormatter(Format format)
    {
        if (format instanceof DotDateFormat)
        {
            try
            {
                // Each # accepts one digit, so the mask takes two, two and four digits separated
                // by fixed dots. The ParseException branch runs only if the mask text itself is
                // rejected.
                MaskFormatter formatter = new MaskFormatter("##.##.####");
                formatter.setPlaceholderCharacter(' ');
                return formatter;
            } catch (ParseException ex)
            {
                return null;
            }
        } else if (format instanceof DecimalFormat)
        {
            NullableNumberFormatter formatter = new NullableNumberFormatter(this, (NumberFormat)format);
            // With invalid edits disallowed, typed text that would not form a valid value is
            // refused as it is entered.
            formatter.setAllowsInvalid(false);
            return formatter;
        } else
            return null;
    }
}
