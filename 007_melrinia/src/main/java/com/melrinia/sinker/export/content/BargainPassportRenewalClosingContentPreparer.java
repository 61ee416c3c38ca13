/*
 * Fills the submission and adoption dates for the renewal/closing form from the document history.
 * Both dates come from findLastRecord and are formatted as dd.MM.yyyy. The state used for the
 * adoption date is configurable per document type. Nothing is written when no READY run is found.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.StringUtils;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.sinker.core.PersistentDocument;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class BargainPassportRenewalClosingContentPreparer implements IBankDataContentPreparer {

  public boolean accepts(PersistentDocument document) {
    return true;
  }

  @SuppressWarnings("unchecked")
  public void fillContent(PersistentDocument document, History history, Map printData) {
    HistoryRecord lastRecord = this.findLastRecord(history, DocumentStatus.READY);
    if(lastRecord != null) {
      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
      printData.put("SUBMISSION_DATE", format.format(lastRecord.getActionTime()));

      // The key uses the document type minus its first four characters, so the type must be at
      // least four characters long. The default state code is "5".
      String stateCode = DocumentHistoryUtils.getSystemPropertyOrDefault("documents." + document.getType().substring(4) + ".bank_receive_state", "5");
      // An empty property value falls back to EXECUTED. Any other value must parse as an integer,
      // or Integer.valueOf throws NumberFormatException.
      DocumentStatus state = StringUtils.isEmpty(stateCode) ? DocumentStatus.EXECUTED : DocumentStatus.valueOf(Integer.valueOf(stateCode));
      HistoryRecord receiveRecord = this.findLastRecord(history, state);
      // Without a matching record the adoption date is the empty string rather than a missing key.
      String adoptionDate = receiveRecord != null ? format.format(receiveRecord.getActionTime()) : "";
      printData.put("ADOPTION_DATE", adoptionDate);
      // ADOPTION_DATE is always written once a READY run exists, but STAMP_DATE only when an
      // adoption date was found.
      if(!adoptionDate.isEmpty()) {
        printData.put("STAMP_DATE", adoptionDate);
      }
    }
  }

  // Walks the history from the newest record and returns the earliest record of the latest
  // run in the given state; a NEW record met before such a run ends the search with null.
  private HistoryRecord findLastRecord(History history, DocumentStatus state) {
    HistoryRecord stateRecord = null;
    List records = history.getRecords();
    int index = records.size() - 1;
    while(index > 0) {
      HistoryRecord current = (HistoryRecord) records.get(index--);
      if(current.getStateCode() == state.getCode()) {
        stateRecord = current;
        continue;
      }
      if(stateRecord != null) {
        break;
      }
      if(current.getStateCode() == DocumentStatus.NEW.getCode()) {
        stateRecord = null;
        break;
      }
    }
    return stateRecord;
  }

}
