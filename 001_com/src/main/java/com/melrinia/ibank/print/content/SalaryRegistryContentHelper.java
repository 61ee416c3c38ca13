/*
 * Collects salary registry documents into one content map for printing. The constructor picks a
 * row builder and a title from the document type, and each prepareContent call appends one row to
 * the user-data TABLE list. Bank-level header data is written only while bank-data is missing, so
 * the same map must be passed for every document of one registry.
 */
package com.melrinia.ibank.print.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс для подготовки данных для печати документов из зарплатного проекта.
 */
public class SalaryRegistryContentHelper {

  public static final String PRINT_FORM_NAME = "jr_salary_registry";
  public static final String ENTITY_NAME = "salary";

  private final String title;
  /**
   * Set only in the constructor; one builder serves all rows of the registry.
   */
  private AbstractTablePreparer tablePreparer;

  public SalaryRegistryContentHelper(final String contentType, final IExportService exportService) {
    // An unknown type fails at once with the service's exception, so a built helper always has a
    // builder and a title.
    switch (contentType) {
      case "doc/salary_recreate_card_order":
        tablePreparer = new RecreateCardOrderTablePreparer();
        title = "Реестр сотрудников на перевыпуск банковской карты";
        break;
      case "doc/salary_open_card":
        tablePreparer = new OpeningCardTablePreparer();
        title = "Реестр сотрудников для открытия карт";
        break;
      case "doc/salary_overdraft_order":
        tablePreparer = new OverdraftOrderTablePreparer();
        title = "Реестр сотрудников на предоставление овердрафта";
        break;
      default:
        throw exportService.createException("Неверно указан тип документа для экспорта реестра - "
                + contentType);
    }
  }

  public void prepareContent(IExportService exportService,
                             final InfExportContent infExportContent,
                             final Map<String, Object> contentMap) {
    // The header takes the type, client and bank names of the first document; later documents
    // leave it unchanged.
    if (contentMap.get("bank-data") == null) {
      prepareCommonData(exportService, infExportContent, contentMap);
    }
    prepareTableData(infExportContent, contentMap);
  }

  private void prepareTableData(final InfExportContent infExportContent,
                                final Map<String, Object> contentMap) {
    Map<String, Object> row = tablePreparer.prepareTable(infExportContent);
    // user-data is created on first use and must hold a map, or the cast fails.
    Map<String, Object> userData = (Map<String, Object>) contentMap.get("user-data");
    if (userData == null) {
      userData = new HashMap<>();
      contentMap.put("user-data", userData);
    }
    List<Map<String, Object>> table = (List<Map<String, Object>>) userData.get("TABLE");
    // The first row starts a new list, which the put below stores.
    if (table == null) {
      table = new ArrayList<>();
    }
    table.add(row);
    userData.put("TABLE", table);
    // TABLE_SIZE is the row count after adding, for example 3 after the third document.
    userData.put("TABLE_SIZE", table.size());
  }

  private void prepareCommonData(final IExportService exportService,
                                 final InfExportContent infExportContent,
                                 final Map<String, Object> contentMap) {
    Map<String, Object> bankData = new HashMap<>();
    bankData.put("DOC_TYPE", infExportContent.getType());
    bankData.put("TITLE", title);
    // The header date is the service's current time when the first document is handled, not a date
    // taken from the document.
    bankData.put("DATE_DOC", exportService.getCurrentTime());
    bankData.put("CLIENT_NAME", infExportContent.get("CLIENT_NAME"));
    bankData.put("CLIENT_BANK_NAME", infExportContent.get("CLIENT_BANK_NAME"));
    // This bank-data TABLE stays empty; rows go only to the user-data TABLE.
    bankData.put("TABLE", new ArrayList<>());
    contentMap.put("bank-data", bankData);
  }

}
