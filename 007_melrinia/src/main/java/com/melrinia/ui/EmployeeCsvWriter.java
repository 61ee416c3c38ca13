/*
 * Writes an employee directory as CSV in Windows-1251: one header row of Russian column titles,
 * then one row per entry map. The static ordered map from title to FieldCode fixes both the column
 * order and which entry key feeds each column. The header iterates its keys and each row iterates
 * its values in the same order, so cells stay under their titles. Each row looks up values by
 * field code, writes missing ones as empty text, rewrites a few columns, then escapes every cell
 * against the configured separator.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportTextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ответственность класса: экспортировать сотрудников в виде CSV файла
 * 
 */
public class EmployeeCsvWriter implements EntryWriter {
  
  /**
   * LinkedHashMap keeps insertion order, which is the column order, so adding a column takes one
   * put in the static block.
   */
  private static final Map headerColumns = new LinkedHashMap();
  private Map cardTypeNames;
  private CsvSeparator delimiterSource;
  
  static {
    headerColumns.put("Фамилия", FieldCode.LAST_NAME);
    headerColumns.put("Имя", FieldCode.FIRST_NAME);
    headerColumns.put("Отчество", FieldCode.PATRONYMIC);
    headerColumns.put("Счет", FieldCode.ACCOUNT);
    headerColumns.put("Табельный номер", FieldCode.ORGANIC_NUMBER);
    headerColumns.put("Дата рождения", FieldCode.BIRTH_DATE);
    headerColumns.put("Фамилия в латинской транскрипции", FieldCode.LAST_NAME_LATIN);
    headerColumns.put("Имя в латинской транскрипции", FieldCode.FIRST_NAME_LATIN);
    headerColumns.put("Признак нерезидента", FieldCode.IS_NONRESIDENT);
    headerColumns.put("Карта", FieldCode.CARD_NUMBER);
    headerColumns.put("Месяц окончания действия карты", FieldCode.CARD_EXPIRE_MONTH);
    headerColumns.put("Год окончания действия карты", FieldCode.CARD_EXPIRE_YEAR);
    headerColumns.put("Тип карты", FieldCode.CARD_TYPE_CURRENCY_ID);
    headerColumns.put("Тип удостоверения личности", FieldCode.IDCARD_TYPE);
    headerColumns.put("Серия удостоверения личности", FieldCode.IDCARD_SERIAL);
    headerColumns.put("Номер удостоверения личности", FieldCode.IDCARD_NUMBER);
    headerColumns.put("Дата выдачи удостоверения личности", FieldCode.IDCARD_ISSUE_DATE);
    headerColumns.put("Кем выдано удостоверение личности", FieldCode.IDCARD_ISSUER);
    headerColumns.put("Подразделение", FieldCode.DEPARTMENT);
    headerColumns.put("Должность", FieldCode.OCCUPATION);
    headerColumns.put("Примечание", FieldCode.COMMENTS);
    headerColumns.put("Код отделения", FieldCode.DEPARTMENT_CODE);
  }

  public EmployeeCsvWriter(Map cardTypeNames, CsvSeparator delimiterSource) {
    this.cardTypeNames = cardTypeNames;
    this.delimiterSource = delimiterSource;
  }
  
  public void writeEntries(Iterator entries, OutputStream os) {
    try {
      // Cp1251 is Java's name for the Windows Cyrillic code page; every row, header included, ends
      // with CRLF.
      Writer w = new OutputStreamWriter(os, "Cp1251");
      
      Iterator i = headerColumns.keySet().iterator();
      while (i.hasNext()) { 
        w.write((String)i.next());
        w.write(i.hasNext() ? delimiterSource.getSymbol() : "\r\n");
      }
      
      while (entries.hasNext()) {
        Map entry = (Map)entries.next();
        writeRow(w, entry);
      }
      
      w.flush();
    } 
    catch (IOException e) {
      // Any write failure is rethrown unchecked, so callers never see the IOException itself.
      throw new RuntimeException("Ошибка при экспорте справочника сотрудников в формат CSV", e);
    }
  }
  
  private void writeRow(Writer w, Map entry) throws IOException {
    Iterator i = headerColumns.values().iterator();
    while (i.hasNext()) {
      FieldCode col = (FieldCode)i.next();
      // Entries are keyed by each field code's getCode string, not by the enum constant.
      String data = (String)entry.get(col.getCode());
      if (data == null) 
        data = "";
      // Only three columns are rewritten; every other value is written as stored, apart from
      // escaping.
      switch (col) {
        case CARD_NUMBER:
          data = ExportTextUtils.maskCardNumber(data, 0, 4, 5); 
          break;
        case CARD_TYPE_CURRENCY_ID: 
          // The card type id is translated through the supplied name map; an id with no name
          // becomes an empty cell.
          data = (String)cardTypeNames.get(data);
          data = ExportTextUtils.nullToEmpty(data);
          break;
        case IS_NONRESIDENT:
          // Only the exact string "1" means non-resident; an empty or any other value prints as
          // resident.
          data = "1".equals(data) ? "Нерезидент" : "Резидент";
          break;
      }
     
      w.write(ExportTextUtils.escapeCsv(data, delimiterSource));
      w.write(i.hasNext() ? delimiterSource.getSymbol() : "\r\n");
    }
  }
}
