/*
 * Supplies the print title for legal entity information documents by mapping a fixed set of
 * Russian labels to upper-case title words. It rejects any label outside that set with an
 * exception created by the export service.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class LegalInfoContentPreparer implements IBankDataContentPreparer {

  @Override
  public boolean isNeededToPrepare(IExportService exportService, InfExportDocument doc) {
    // Returning true makes this preparer apply to every document it is offered.
    return true;
  }

  @Override
  public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> userData) {
    userData.put("TITLE", getTitle(doc, exportService));
  }

  private String getTitle(InfExportDocument doc, IExportService exportService) {
    // A non-null AGREEMENT_TYPE switches the title source from the legal entity status to the
    // beneficiary type.
    if (doc.getValueByName("AGREEMENT_TYPE") != null) {
      // A null PROFIT_GETTER_TYPE makes the switch throw NullPointerException; an unlisted value
      // falls to the default and aborts with the service-built exception.
      switch (doc.getValueByName("PROFIT_GETTER_TYPE")) {
        case "Резидент":
          return "РЕЗИДЕНТЕ";
        case "Нерезидент":
          return "НЕРЕЗИДЕНТЕ";
        case "Кредитная организация - резидент":
          return "КРЕДИТНОЙ ОРГАНИЗАЦИИ - РЕЗИДЕНТЕ";
        case "Кредитная организация - нерезидент":
          return "КРЕДИТНОЙ ОРГАНИЗАЦИИ - НЕРЕЗИДЕНТЕ";
        default:
          throw exportService.createException("Неизвестный тип выгодоприобретателя: " + doc.getValueByName("PROFIT_GETTER_TYPE"));
      }
    } else {
      // The labels here must match the stored text exactly, since a String switch compares with
      // equals.
      switch (doc.getValueByName("LEGAL_ENTITY_STATUS")) {
        case "Клиент":
          return "КЛИЕНТЕ";
        case "Представитель клиента":
          return "ПРЕДСТАВИТЕЛЕ КЛИЕНТА";
        case "Выгодоприобретатель":
          return "ВЫГОДОПРИОБРЕТАТЕЛЕ";
        default:
          throw exportService.createException("Неизвестный статус юридического лица: " + doc.getValueByName("LEGAL_ENTITY_STATUS"));
      }
    }
  }
}
