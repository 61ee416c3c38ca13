/*
 * Declares the export actions a UI export handler provides; all but the stamp export take a
 * from–to range as two longs, and only the operations export returns a list.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.DocumentType;

import java.util.List;
import java.util.Map;

public interface ExportHandler {
   List exportOperations(AuthMode authMode, String name, long from, long to);

   void exportPayments(AuthMode authMode, Map params, String name, long from, long to);

   void exportStamp(Map params);

   void exportDocument(Map params, String name, long from, long to);

   void exportTypedDocument(Map params, DocumentType documentType, long from, long to);
}
