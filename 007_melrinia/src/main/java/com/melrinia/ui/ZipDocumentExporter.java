/*
 * Writes one export batch into a zip stream as up to three reports: an ED211 report with a summary
 * per row, then EPD and ESID reports built from rows the handler queued while the first report was
 * written. Each written report takes a fresh counter value; the first value is kept, used as the
 * key for the handler's queues, and returned by getSequence afterwards.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.DocumentType;
import com.melrinia.ibank.export.ExportTextUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class ZipDocumentExporter {

   private final ZipOutputStream zip;
   /**
    * Set on each writeDocuments call to the ED211 report's counter value; zero before the first
    * call.
    */
   private long sequence;

   public ZipDocumentExporter( ZipOutputStream zip) {
      this.zip = zip;
   }

   public void writeDocuments(ExportData data, ExportHandler handler, String signatory,
                              long branch, long certCenterId, String opFolder, SequenceCounter counter)
      throws IOException {

      Map reportFields = data.getFields();
      handler.prepareFields(reportFields);

      Iterator entries = data.getRows();

      ZipReportWriter edWriter = new ZipReportWriter(zip, ExchangeFormat.ED211);
      // Taken before the loop because this same value keys every enqueue below and the later
      // getQueue lookups.
      sequence = counter.nextValue();
      edWriter.writeReport(reportFields, opFolder, sequence);
      while (entries.hasNext()) {
         Map dataRow = (Map) entries.next();

         DocumentType type = DocumentType.resolve((String) dataRow.get("OC"), "RUR");
         handler.prepareRow(dataRow, type, branch, certCenterId);
         edWriter.writeSummary(dataRow);

         // A row whose C value is not blank queues payments for EPD and cash declarations for
         // ESID, and skips the rule below.
         if (ExportTextUtils.isNotBlank((String) dataRow.get("C"))) {
            if (DocumentType.PAYMENT == type) {
               handler.enqueue(AuthMode.EPD, dataRow, signatory, branch, sequence);
            }

            if (DocumentType.CASH_PAYMENT_DECLARATION == type) {
               handler.enqueue(AuthMode.ESID, dataRow, signatory, branch, sequence);
            }
            continue;
         }

         // Otherwise cash checks and payments go to ESID; for example a payment with blank C lands
         // in ESID, with nonblank C in EPD.
         if (DocumentType.CASH_CHECK == type || DocumentType.PAYMENT == type) {
            handler.enqueue(AuthMode.ESID, dataRow, signatory, branch, sequence);
         }
      }
      edWriter.finishEntry();

      List epdQueue = handler.getQueue(AuthMode.EPD, signatory, branch, sequence);
      if (!epdQueue.isEmpty()) {
         handler.prepareEpdFields(reportFields, signatory, branch, sequence);

         ZipReportWriter epdWriter = new ZipReportWriter(zip, ExchangeFormat.EPD);
         epdWriter.writeReport(reportFields, opFolder, counter.nextValue());

         for (Iterator it = epdQueue.iterator(); it.hasNext();) {
            Map epdEntry = (Map) it.next();
            epdWriter.writeSummary(epdEntry);
         }
         epdWriter.finishEntry();
      }

      List esidQueue = handler.getQueue(AuthMode.ESID, signatory, branch, sequence);
      if (!esidQueue.isEmpty()) {
         ZipReportWriter esidWriter = new ZipReportWriter(zip, ExchangeFormat.ESID);
         esidWriter.writeReport(reportFields, opFolder, counter.nextValue());

         for (Iterator it = esidQueue.iterator(); it.hasNext();) {
            Map epdEntry = (Map) it.next();
            esidWriter.writeSummary(epdEntry);
         }
         esidWriter.finishEntry();
      }
   }

   public long getSequence() {
      return sequence;
   }
}
