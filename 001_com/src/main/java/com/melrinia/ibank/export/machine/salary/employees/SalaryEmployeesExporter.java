/*
 * Contract for writing a sequence of employee data maps to an output stream.
 */
package com.melrinia.ibank.export.machine.salary.employees;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public interface SalaryEmployeesExporter {
  void export(Iterator<Map<String, String>> iterator, OutputStream outputStream);
}
