package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

/**
 * Holds a document together with its row id and row number; the fields are set once.
 */
class PaymentDocumentRow {
   final long rowId;
   final long rowNumber;
   final DocumentContent document;

   PaymentDocumentRow(long rowId, long rowNumber, DocumentContent document) {
      this.rowId = rowId;
      this.rowNumber = rowNumber;
      this.document = document;
   }
}
