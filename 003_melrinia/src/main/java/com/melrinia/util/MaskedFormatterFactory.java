/*
 * Supplies Swing formatters for formatted text fields. AliasTextField fields get a formatter built
 * from their own Format, and other fields fall back to the default factory. Four mask-based Format
 * types map to fixed MaskFormatter patterns. DecimalFormat maps to a decimal formatter, and any
 * other Format gets null.
 */
package com.melrinia.util;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class MaskedFormatterFactory
    extends DefaultFormatterFactory
{

  @Override
  public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
  {
    if (tf instanceof AliasTextField) {
        return createFormatter(((AliasTextField) tf).getFormat());
    }
    return super.getFormatter(tf);
  }

  public JFormattedTextField.AbstractFormatter createFormatter(Format format) {
      return createFormatter(format, false);
  }

  public JFormattedTextField.AbstractFormatter createFormatter(Format format, boolean limitedFormatter) {
      JFormattedTextField.AbstractFormatter ff = null;
      // The first matching branch below decides the mask, so a format of several of these types
      // gets the FlaggedChar pattern first.
      if ((format instanceof FlaggedChar)
           || (format instanceof DateMaskFormatter)
           || (format instanceof DateTimeMaskFormat)
           || (format instanceof DottedNumberFormat)
        )
      {
        ff = null;
        try
        {
          String maskString ="";
          if (format instanceof FlaggedChar)
          {
            maskString = "**.##.####";
          }
          else if (format instanceof DottedNumberFormat)
          {
            maskString = "###.###.###.###";
          }
          else if (format instanceof DateMaskFormatter)
          {
            maskString = "##.##.####";
          }
          else
          {
            maskString = "##.##.#### ##:##";
          }
          MaskFormatter maskFormatter = new MaskFormatter(maskString);

          // The valid-character set applies to every mask position, so # positions still need
          // digits from within this set.
          if (format instanceof FlaggedChar) {
            if (((FlaggedChar)format).isFlagged()) {
              maskFormatter.setValidCharacters("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
            } else {
              maskFormatter.setValidCharacters("MSKVPLGD0123456789");
            }
          }

          // Unfilled positions show as spaces instead of the default placeholder.
          maskFormatter.setPlaceholderCharacter(' ');
          ff = maskFormatter;
        }
        catch (ParseException ex)
        {
          // An invalid mask yields a null formatter instead of an exception.
          ff = null;
        }
      }
      else if (format instanceof DecimalFormat) {
          DecimalFormatter formatter;
          if (limitedFormatter) {
              formatter = new NumberFieldFormatter(this,(NumberFormat)format);
          } else {
              formatter = new DecimalFormatter(this,(NumberFormat) format);
          }
          // Edits that would leave the text unparsable are rejected as they are typed instead of
          // being accepted and reverted later.
          formatter.setAllowsInvalid(false);
          ff = formatter;
      }
      return ff;
    }
}
