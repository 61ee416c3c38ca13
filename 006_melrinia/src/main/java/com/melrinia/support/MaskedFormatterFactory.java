/*
 * Builds Swing formatters for formatted text fields. A SerialField gets a formatter made from its
 * own Format, and other fields fall back to the default factory. Mask formats map to fixed
 * MaskFormatter patterns with space placeholders. DecimalFormat maps to either DecimalFormatter or
 * its alternative variant.
 */
package com.melrinia.support;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * Format factory for masked fields
 */

public class MaskedFormatterFactory extends DefaultFormatterFactory {

	@Override
	public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
		if (tf instanceof SerialField) {
			return createFormatter(((SerialField) tf).getFormat());
		}
		return super.getFormatter(tf);
	}

	/**
	 * Create masked formatter associated with field format
	 *
	 * @param format Format
	 * @return New formatter
	 */
	public JFormattedTextField.AbstractFormatter createFormatter(Format format) {
		return createFormatter(format, false);
	}

	/**
	 * Create masked formatter associated with field format
	 *
	 * @param format      Format
	 * @param alternative Use the alternative formatter (for decimal format)
	 * @return New formatter
	 */
	public JFormattedTextField.AbstractFormatter createFormatter(Format format, boolean alternative) {
		// In a MaskFormatter pattern, # takes one digit and * takes any character. Unfilled slots
		// show the space placeholder, so an empty date field displays "  .  .    ".
		if ((format instanceof ClientCodeFormat) || (format instanceof DateMaskFormat) || (format instanceof DateTimeMaskFormat) || (format instanceof IpMaskFormat)) {
			try {
				String pattern;
				if (format instanceof ClientCodeFormat) {
					pattern = "**.##.####";
				} else if (format instanceof IpMaskFormat) {
					pattern = "###.###.###.###";
				} else if (format instanceof DateMaskFormat) {
					pattern = "##.##.####";
				} else {
					pattern = "##.##.#### ##:##";
				}
				MaskFormatter formatter = new MaskFormatter(pattern);
				// Only client codes narrow the accepted characters: letters and digits when
				// alphanumeric, otherwise the fixed smaller set.
				if (format instanceof ClientCodeFormat) {
					if (((ClientCodeFormat) format).isAlphanumeric()) {
						formatter.setValidCharacters("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
					} else {
						formatter.setValidCharacters("MSKVPLGD0123456789");
					}
				}
				formatter.setPlaceholderCharacter(' ');
				return formatter;
			} catch (ParseException ignored) {
				return null;
			}
		} else if (format instanceof DecimalFormat) {
			DecimalFormatter formatter;
			if (alternative) {
				formatter = new DecimalFormatterAlt(this, (NumberFormat) format);
			} else {
				formatter = new DecimalFormatter(this, (NumberFormat) format);
			}
			// With allowsInvalid off, the field rejects any edit that would leave unparseable
			// text.
			formatter.setAllowsInvalid(false);
			return formatter;
		}
		// Any other Format type gets no formatter.
		return null;
	}
}
