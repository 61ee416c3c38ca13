/*
 * Writes an employee directory as Cp1251-encoded CSV text: one header row of column titles, then
 * one row for each data map the iterator yields. A static ordered table pairs each title with a
 * SalaryEmployeeRefField. The header and every data row walk that same table, so titles and values
 * stay in step. Each value is read by its field id, rewritten for four fields, escaped for the
 * configured separator, and followed by the separator or by CRLF.
 */
package com.melrinia.ibank.export.machine.salary.employees;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.CsvSeparatorType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CsvSalaryEmployeesExporter implements SalaryEmployeesExporter {

  /**
   * The insertion order of this LinkedHashMap fixes the column order. It has 21 entries, so
   * STATUS, CLIENT_ID, PRIMARY_DOC_ID and FIRST_NAME_LATIN never get a column of their own.
   */
  private static final Map<String,SalaryEmployeeRefField> DATA_MAP;

  static {
    DATA_MAP = new LinkedHashMap<String, SalaryEmployeeRefField>();
    DATA_MAP.put("Фамилия", SalaryEmployeeRefField.LAST_NAME);
    DATA_MAP.put("Имя", SalaryEmployeeRefField.FIRST_NAME);
    DATA_MAP.put("Отчество", SalaryEmployeeRefField.PATRONYMIC);
    DATA_MAP.put("Счет", SalaryEmployeeRefField.ACCOUNT);
    DATA_MAP.put("Табельный номер", SalaryEmployeeRefField.ORGANIC_NUMBER);
    DATA_MAP.put("Дата рождения", SalaryEmployeeRefField.BIRTH_DATE);
    DATA_MAP.put("Имя и фамилия (лат.)", SalaryEmployeeRefField.LAST_NAME_LATIN);
    DATA_MAP.put("Признак нерезидента", SalaryEmployeeRefField.IS_NONRESIDENT);
    DATA_MAP.put("Карта", SalaryEmployeeRefField.CARD_NUMBER);
    DATA_MAP.put("Месяц окончания действия карты", SalaryEmployeeRefField.CARD_EXPIRE_MONTH);
    DATA_MAP.put("Год окончания действия карты", SalaryEmployeeRefField.CARD_EXPIRE_YEAR);
    DATA_MAP.put("Тип карты", SalaryEmployeeRefField.CARD_TYPE_CURRENCY_ID);
    DATA_MAP.put("Тип удостоверения личности", SalaryEmployeeRefField.IDCARD_TYPE);
    DATA_MAP.put("Серия удостоверения личности", SalaryEmployeeRefField.IDCARD_SERIAL);
    DATA_MAP.put("Номер удостоверения личности", SalaryEmployeeRefField.IDCARD_NUMBER);
    DATA_MAP.put("Дата выдачи удостоверения личности", SalaryEmployeeRefField.IDCARD_ISSUE_DATE);
    DATA_MAP.put("Кем выдано удостоверение личности", SalaryEmployeeRefField.IDCARD_ISSUER);
    DATA_MAP.put("Подразделение", SalaryEmployeeRefField.DEPARTMENT);
    DATA_MAP.put("Должность", SalaryEmployeeRefField.OCCUPATION);
    DATA_MAP.put("Примечание", SalaryEmployeeRefField.COMMENTS);
    DATA_MAP.put("Код отделения", SalaryEmployeeRefField.DEPARTMENT_CODE);
  }

  /**
   * Maps the stored card type id to the text written in the card type column.
   */
  private Map<String, String> cardsType;

  private CsvSeparatorType csvSeparatorType;

  public CsvSalaryEmployeesExporter(Map<String, String> cardsType, CsvSeparatorType csvSeparatorType) {
    this.cardsType = cardsType;
    this.csvSeparatorType = csvSeparatorType;
  }

  @Override
  public void export(Iterator<Map<String, String>> iterator, OutputStream outputStream) {
    try {
      // The writer is only flushed, never closed, so the caller's stream stays open after export.
      Writer writer = new OutputStreamWriter(outputStream, "Cp1251");
      for (Iterator<String> headIterator = DATA_MAP.keySet().iterator();headIterator.hasNext();) {
        writer.write(headIterator.next());
        // A separator follows every title except the last one, which ends the header row with CRLF
        // instead.
        writer.write(headIterator.hasNext()? csvSeparatorType.getSymbol() : "\r\n");
      }

      while (iterator.hasNext()) {
        writeLine(writer, iterator.next());
      }
      // Without this flush, characters still buffered in the writer may never reach the stream.
      writer.flush();
    } catch(IOException e) {
      // The exception is wrapped because export in the interface declares no checked exceptions.
      throw new RuntimeException("Ошибка при экспорте справочника сотрудников в формат CSV", e);
    }

  }

  private void writeLine(Writer writer, Map<String, String> data) throws IOException {
    for (Iterator<SalaryEmployeeRefField> iterator = DATA_MAP.values().iterator();iterator.hasNext();) {
      SalaryEmployeeRefField field = iterator.next();
      String value = data.get(field.getFieldId());
      // A missing key becomes an empty string, so every row has as many columns as the header.
      if (value == null) {
        value = "";
      }
      switch (field) {
        case CARD_TYPE_CURRENCY_ID:
          value = MachineExportUtils.defaultString(cardsType.get(value));
          break;
        case CARD_NUMBER:
          value = MachineExportUtils.maskCardNumber(value, 0, 4, 5);
          break;
        case IS_NONRESIDENT:
          // Only the exact string "1" counts as non-resident; an empty value or any other value is
          // written as resident.
          value = "1".equals(value)? "Нерезидент" : "Резидент";
          break;
        case LAST_NAME_LATIN:
          // Joins the separately stored latin first name to the latin last name, so IVAN and
          // PETROV give "IVAN PETROV". With no first name, only the last name is written.
          value = getEmbossingName(data.get(SalaryEmployeeRefField.FIRST_NAME_LATIN.getFieldId()), value);
          break;
      }
      writer.write(MachineExportUtils.escapeCsvValue(value, csvSeparatorType));
      writer.write(iterator.hasNext()? csvSeparatorType.getSymbol() : "\r\n");
    }
  }

  private String getEmbossingName(String fistName, String lastName) {
   if (fistName != null) {
     return fistName + " " + lastName;
   }
   return lastName;
  }
}
