/*
 * Both entry points ask exportService for recipient information and store the single name and
 * value pair it returns, so the key is chosen by the service rather than here.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfFieldPair;

import java.util.Map;

public class LetterContentPreparer implements IUserDataContentPreparer {

  @Override
  public void prepareContent(IExportService exportService, InfExportDocument infDoc, Map<String, Object> userData) {
    InfFieldPair res = exportService.loadRecipientInfo(infDoc);
    userData.put(res.getFieldName(), res.getFieldValue());
  }

  @Override
  public void prepareRecallContent(IExportService exportService, InfExportDocument infDoc, Map<String, Object> userData) {
    // Unlike the normal path, the recall path also hands the current userData map to the service.
    InfFieldPair res = exportService.loadRecipientInfoForRecall(infDoc, userData);
    userData.put(res.getFieldName(), res.getFieldValue());
  }
}
