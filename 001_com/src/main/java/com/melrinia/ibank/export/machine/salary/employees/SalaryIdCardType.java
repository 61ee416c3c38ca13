/*
 * Describes identity document types, each with a code, a current name, an optional older name and
 * an export1cName. valueByName resolves a type from either of its names. Codes repeat across
 * constants ("91" three times, "10" twice), so a code alone does not identify a type.
 */
package com.melrinia.ibank.export.machine.salary.employees;

/**
 * Код документа, удостоверяющего личность получателя (id=16 в справочнике сотрудников)
 */
enum SalaryIdCardType {
  PASSPORT_RF("21", "Паспорт гражданина РФ", null, "Паспорт России"),
  FOREIGN_PASSPORT_RF("10", "Загранпаспорт гражданина РФ", "Общегражданский заграничный паспорт", "Инпаспорт"),
  SEAMAN_PASSPORT("91", "Паспорт моряка", null, "Паспорт"),
  OFFICER("91", "Удостоверение личности военнослужащего РФ", "Удостоверение личности военнослужащего", "Прочее"),
  MILITARY("07", "Военный билет", null, "Военный билет"),
  TEMPORARY_IDENTITY_CARD_OF_RUSSIAN_FEDERATION("14", "Временное удостоверение личности гражданина РФ", null, "Прочее"),
  OTHER("91", "Другой", "Другое", "Прочее"),
  FOREIGN_PASSPORT("10", "Паспорт иностранного гражданина", "Иностранный паспорт", "Инпаспорт"),
  RESIDENCE("12", "Вид на жительство в РФ", "Вид на жительство", "Вид на жительство"),
  TEMPORARY_RESIDENCE("15", "Разрешение на временное проживание в РФ", null, "Разрешение на временное проживание в Российской Федерации");

  private final String code;
  private final String name;
  /**
   * This is null for types with no older name, and such types match on name only.
   */
  private final String oldName;
  private final String export1cName;

  SalaryIdCardType(String code, String name, String oldName, String export1cName) {
    this.code = code;
    this.name = name;
    this.oldName = oldName;
    this.export1cName = export1cName;
  }

  /**
   * Returns the first constant in declaration order whose name or oldName equals the argument, or
   * null when none matches. The name argument must not be null.
   */
  static SalaryIdCardType valueByName(String name) {
    for (SalaryIdCardType type : values()) {
      if (name.equals(type.name) || name.equals(type.oldName)) {
        return type;
      }
    }
    return null;
  }

  final String getCode() {
    return code;
  }

  final String getExport1cName() {
    return export1cName;
  }
}
