package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfStatus;

/**
 * Контент-препарер для печати дополнительных полей для поручения на оплату счета,
 * если это поручение является частичным платежом
 */
public class PaymentPartialPayContentPreparer extends AbstractPartialPayContentPreparer {

  /**
   * The partial payment fields are filled starting from ST_READY, and always, since
   * needFillPartialPayInfo returns true.
   */
  public PaymentPartialPayContentPreparer() {
    super(InfStatus.ST_READY, true);
  }

  @Override
  boolean needFillPartialPayInfo(IExportService exportService, InfExportDocument doc) {
    return true;
  }
}
