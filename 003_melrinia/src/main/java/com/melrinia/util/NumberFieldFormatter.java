/*
 * Decimal field formatter whose document filter is the parent's filter wrapped in a
 * LeadingZeroFilter bound to the same owning factory.
 */
package com.melrinia.util;

import java.text.NumberFormat;

import javax.swing.text.DocumentFilter;

class NumberFieldFormatter extends DecimalFormatter {
   final MaskedFormatterFactory owner;

   public NumberFieldFormatter(MaskedFormatterFactory owner, NumberFormat format) {
      super(owner, format);
      this.owner = owner;
   }

   @Override
   protected DocumentFilter getDocumentFilter() {
      // A new wrapper is built on every call around whatever filter the superclass supplies.
      return new LeadingZeroFilter(this.owner, super.getDocumentFilter());
   }
}
