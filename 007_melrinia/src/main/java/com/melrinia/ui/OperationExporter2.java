/*
 * Exports salary employee records, either with AccountsXmlExporter over the query columns or with
 * EmployeeCsvWriter over formatted columns and the export settings. Both paths share writeReport,
 * which loads records whose status field equals 2, optionally keeps only those named in
 * filterKeys, and streams them through the chosen EntryWriter.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.sinker.ServiceException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class OperationExporter2 {

   private static final int STATUS_CODE = 2;

   private Set filterKeys;
   private DatabaseSession database;
   private QueryService queryService;

   public OperationExporter2(DatabaseSession database, Set filterKeys) {
      this.database = database;
      this.filterKeys = filterKeys;
      queryService = new DatabaseQueryService(database);
   }

   /**
    * Выгружает список сотрудников в выходной поток.
    */
   public void exportAll(OutputStream out) throws Exception {
      writeReport(new AccountsXmlExporter(queryService.getColumns()), out);
   }

   /**
    * Выгружает список сотрудников в выходной поток.
    */
   public void exportFiltered(OutputStream out) throws Exception {
      writeReport(new EmployeeCsvWriter(queryService.getFormattedColumns(), new PrintExportService(database).getExportSettings().getSettings()), out);
   }

   private void writeReport(EntryWriter ew, OutputStream out) throws ServiceException {
      // Builds a query of the form [code]==2 from the STATUS field code, sent along with the
      // service id 1.salary_employees.
      final String parameters = "[" + FieldCode.STATUS.getCode() + "]==" + STATUS_CODE;
      Properties props = new Properties();
      props.put("$client_db", database);
      props.put("SID", "1.salary_employees");
      props.put("QUERY", parameters);
      ServiceRequest request = new ServiceRequest(null, null, props, null);
      ReferenceContentsLoader loader = new ReferenceContentsLoader();
      Collection values = ((RecordSet) loader.handle(request).getData()).values();
      Collection interesting = new ArrayList();
      // An empty filterKeys keeps every record; otherwise only records whose name is in the set
      // remain, e.g. keys {A} with records A and B keep only A. filterKeys must not be null.
      if (!filterKeys.isEmpty()) {
         Iterator itr = values.iterator();
         while (itr.hasNext()) {
            ParameterMap item = (ParameterMap) itr.next();
            if (filterKeys.contains(item.getName())) {
               interesting.add(item);
            }
         }
      } else {
         interesting = values;
      }
      SalaryEmployeeRowIterator rowItr = new SalaryEmployeeRowIterator(this, interesting);
      ew.writeEntries(rowItr, out);
   }
}
