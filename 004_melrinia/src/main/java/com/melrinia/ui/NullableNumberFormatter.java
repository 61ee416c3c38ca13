/*
 * NumberFormatter for fields where empty text means a null value and invalid edits are rejected as
 * they are typed. For formats that accept fractions, it wraps the standard document filter in
 * NumberDocumentFilter. That filter rewrites deletions and replacements around the decimal point
 * and grouping spaces, moves the caret, and lets the wrapped filter make the edit. On every edit
 * it reads the owning formatter's text field and the DecimalFormat digit limits.
 */
package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.DocumentFilter;
import javax.swing.text.NumberFormatter;

import java.math.BigDecimal;
import java.text.Format;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
class NullableNumberFormatter extends NumberFormatter {
	private final MaskedFormatterFactory factory;

	/**
     * @param factory owning formatter factory
     * @param format
     */
    public NullableNumberFormatter(MaskedFormatterFactory factory, NumberFormat format) {
	  super(format);
	  this.factory = factory;
      // With invalid edits disallowed, each keystroke must leave text that the format accepts.
      setAllowsInvalid(false);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
      // Empty text maps to null instead of a ParseException, so the field can be cleared.
      if (text.length() == 0) {
        return null;
      }
      return super.stringToValue(text);
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
      DocumentFilter f = super.getDocumentFilter();
      // Integer-only formats keep the standard filter, since they have no decimal point to handle;
      // getFormat must return a DecimalFormat here.
      if (((DecimalFormat)getFormat()).isParseIntegerOnly()) {
        return f;
      }
      return new NumberDocumentFilter(this, f);
    }

    static class NumberDocumentFilter extends DocumentFilter {
       final DocumentFilter delegate;
       final NullableNumberFormatter formatter;

       NumberDocumentFilter(NullableNumberFormatter formatter, DocumentFilter delegate) {
          this.formatter = formatter;
          this.delegate = delegate;
       }

       @Override
       public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
          Document doc = fb.getDocument();
          String docStr = doc.getText(0, doc.getLength());
          String removedText = docStr.substring(offset, offset + length);
          // Deleting just a dot or a grouping space removes the character before it instead, so
          // the separator stays. Example: in "1 234.5", deleting the dot at offset 5 removes the
          // "4" at offset 4. The caret then goes to the dot, or for a space past offset 1 it moves
          // two places right.
          if (".".equals(removedText) || " ".equals(removedText)) {
             this.delegate.remove(fb, offset - 1, 1);
             String updatedText = doc.getText(0, doc.getLength());
             if (".".equals(removedText)) {
                this.formatter.getFormattedTextField().setCaretPosition(updatedText.indexOf("."));
             } else if (offset > 1) {
                int caret = this.formatter.getFormattedTextField().getCaretPosition();
                this.formatter.getFormattedTextField().setCaretPosition(caret + 2);
             }
          } else if (removedText.indexOf(".") != -1) {
             // remove everything in the selection except the decimal point
             for(int i = length; i >= 1; --i) {
                // Walks the selection from its end, so earlier offsets stay valid after each
                // removal; dots are skipped and kept.
                if (!".".equals(doc.getText(0, doc.getLength()).substring(offset + i - 1, offset + i))) {
                   fb.remove(offset + i - 1, 1);
                }
             }

             // If only the dot is left, it is removed as well, leaving an empty field.
             if (".".equals(doc.getText(0, doc.getLength()))) {
                this.delegate.remove(fb, 0, 1);
             }

             this.delegate.remove(fb, 0, 0);
             // The caret returns to where the selection started.
             this.formatter.getFormattedTextField().setCaretPosition(offset);
          } else {
             // Deletions that touch no dot go straight to the wrapped filter.
             this.delegate.remove(fb, offset, length);
          }

       }

       @Override
       public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr) throws BadLocationException {
          this.delegate.insertString(fb, offset, str, attr);
       }

       @Override
       public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs) throws BadLocationException {
          boolean offsetChanged = false;
          boolean caretChanged = false;
          boolean workedAround = false;
          Document doc = fb.getDocument();
          int docLength = doc.getLength();
          String docStr = doc.getText(0, docLength);
          int caretPosn = this.formatter.getFormattedTextField().getCaretPosition();
          Format numFormat = this.formatter.getFormat();
          DecimalFormat fmt = (DecimalFormat)numFormat;
          int intDigitCount = fmt.getMaximumIntegerDigits();
          int fracDigitCount = fmt.getMaximumFractionDigits();
          if (numFormat instanceof DecimalFormat && docStr != null && docStr.length() > 0) {
             // With the caret at the end of non-empty text and nothing selected, the typed text is
             // dropped.
             if (caretPosn == docStr.length() && length == 0) {
                return;
             }

             String caretStr;
             if (caretPosn == 0) {
                try {
                   // When the current value is zero and the caret is at the start, a typed
                   // character other than a minus sign is placed at offset 1. offsetChanged later
                   // moves the caret back one place.
                   if (this.isZero(docStr) && !"".equals(str) && !str.startsWith("-")) {
                      ++offset;
                      offsetChanged = true;
                   } else if (docStr.replaceAll(" ", "").length() == intDigitCount + fracDigitCount + 1 && docStr.length() != length) {
                      // the field is full: overwrite the first digit instead of inserting
                      workedAround = true;
                      // The field is full when its digits plus the point fill the limits. Example:
                      // 7 integer and 2 fraction digits make it full at 10 non-space characters.
                      // The typed text then replaces the first character, and the caret goes after
                      // it, skipping a grouping space if one follows.
                      char[] buf = this.formatter.getFormattedTextField().getText().toCharArray();
                      if (null != buf) {
                         buf[0] = str.charAt(0);
                         this.delegate.replace(fb, 0, 1, str, attrs);
                         if (' ' == buf[1]) {
                            this.formatter.getFormattedTextField().setCaretPosition(2);
                         } else {
                            this.formatter.getFormattedTextField().setCaretPosition(1);
                         }
                      }
                   }
                } catch (Exception e) {
                }
             } else if (caretPosn < docStr.length()) {
                // Characters before the caret with grouping spaces removed, i.e. the integer
                // digits already typed.
                caretStr = docStr.substring(0, caretPosn).replaceAll(" ", "");
                // With the caret right before the dot and the integer part full, the typed text
                // replaces the first fraction digit. Example: 3 integer digits, "123.45", caret
                // and offset at 3, typing "9": the "4" at offset 4 is removed and "9" inserted,
                // giving "123.95". Otherwise caretChanged is set for a later caret fix.
                if (".".equals(docStr.substring(caretPosn, caretPosn + 1))) {
                   if (caretStr.length() == intDigitCount) {
                      ++offset;
                      this.delegate.remove(fb, offset, 1);
                      this.delegate.insertString(fb, offset, str, attrs);
                      workedAround = true;
                   } else {
                      caretChanged = true;
                   }
                } else if (docStr.replaceAll(" ", "").length() == intDigitCount + fracDigitCount + 1) {
                   workedAround = true;
                   boolean moveForward = false;
                   int beginCursorAt = this.formatter.getFormattedTextField().getCaretPosition();

                   try {
                      if (" ".equals(docStr.substring(caretPosn, caretPosn + 1))) {
                         ++offset;
                         moveForward = true;
                      }

                      this.delegate.remove(fb, offset, 1);
                      if (docStr.replaceAll(" ", "").length() == intDigitCount + fracDigitCount + 1) {
                         boolean decPointNotFound = true;
                         // Looks back up to fracDigitCount characters, or caretPosn if fewer, for
                         // a dot. If none is found, the caret is taken to be in the integer part
                         // and the insertion offset moves one place left.
                         int lookAt = fracDigitCount > caretPosn ? caretPosn : fracDigitCount;

                         for(int i = lookAt; i > 0; --i) {
                            if (".".equals(docStr.substring(caretPosn - i, caretPosn - (i - 1)))) {
                               decPointNotFound = false;
                               break;
                            }
                         }

                         if (decPointNotFound) {
                            --offset;
                         }
                      }

                      this.delegate.insertString(fb, offset, str, attrs);
                      // If the insertion moved the caret more than one place, it steps back one,
                      // unless a grouping space was skipped at the start.
                      if (1 < this.formatter.getFormattedTextField().getCaretPosition() - beginCursorAt && !moveForward) {
                         this.formatter.getFormattedTextField().setCaretPosition(this.formatter.getFormattedTextField().getCaretPosition() - 1);
                      }
                   } catch (Exception e) {
                   }
                }
             }
          }

          // Unless a branch has already edited the document, the replace goes to the wrapped
          // filter with the original or shifted offset.
          if (!workedAround) {
             this.delegate.replace(fb, offset, length, str, attrs);
          }

          if (offsetChanged) {
             int buf = this.formatter.getFormattedTextField().getCaretPosition();
             if (buf > 0) {
                this.formatter.getFormattedTextField().setCaretPosition(buf - 1);
             }
          }

          if (caretChanged) {
             int buf = this.formatter.getFormattedTextField().getCaretPosition();
             String newDocStr = doc.getText(0, docLength);
             // If the character just before the new caret is a dot and the typed text was not a
             // dot or comma, the caret steps back before the dot.
             if (buf <= newDocStr.length() && ".".equals(newDocStr.substring(buf - 1, buf)) && !".".equals(str) && !",".equals(str)) {
                this.formatter.getFormattedTextField().setCaretPosition(buf - 1);
             }
          }

       }

       /**
        * The parsed value must be a BigDecimal; any parse or cast failure reaches the caller's
        * catch.
        */
       private boolean isZero(String str) throws ParseException {
          return ((BigDecimal)this.formatter.stringToValue(str)).compareTo(BigDecimal.ZERO) == 0;
       }
    }
}
