/*
 * Runs a report export as a template method: subclasses supply data preparation, report parameters
 * and query properties, while exportReport fetches a BudgetOperationBundle through the
 * RequestHandler, fills a Jasper report with it and writes the result to a stream. setDatabase
 * must be called before exportReport, because the database session is passed both to the query and
 * to the report loader.
 */
package com.melrinia.ui;

import com.melrinia.ibank.print.datasource.ReportDataSource;
import com.melrinia.util.DatabaseSession;

import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.ibank.export.ReportExporter;
import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.RequestHandler;

import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public abstract class AbstractJasperReport {

   private final String reportSqlName;
   private final String reportPath;
   private final String reportKey;
   protected DatabaseSession database;
   private RequestHandler serviceClient;

   private static final String messagePrefix = "Не установлено поле ";

   /**
    * Uses the one name as the SQL name, the report path and the report key.
    */
   protected AbstractJasperReport(RequestHandler serviceClient, String reportName) {
      this(serviceClient, reportName, reportName, reportName);
   }

   protected AbstractJasperReport(RequestHandler serviceClient, String reportSqlName, String reportPath, String reportKey) {
      this.serviceClient = serviceClient;
      this.reportSqlName = reportSqlName;
      this.reportPath = reportPath;
      this.reportKey = reportKey;
   }

   public void exportReport(Map reportParameters, OutputStream out) throws Exception {
      // Fails fast with a RuntimeException if setDatabase was not called.
      checkDatabaseSet();
      // prepareData runs before getQueryProperties, so a subclass can build its query properties
      // from the given parameters.
      prepareData(reportParameters);
      Properties props = getQueryProperties();
      props.put("$client_db", database);
      ServiceRequest request = new ServiceRequest(null, null, props, null);
      BudgetOperationBundle budget = (BudgetOperationBundle) serviceClient.handle(request).getData();

      ReportDataSource exportRecord = new ReportDataSource(budget.parameters, budget.operations.iterator(), getParameters());

      PrintExportService exportService = new PrintExportService(database);
      // The template is looked up under reportPath with the key prefixed by jr_, e.g. key budget
      // gives jr_budget; subreports are resolved by reportSqlName instead.
      JasperReport report = exportService.loadJasperReport(reportPath, "jr_" + reportKey);
      JasperPrint print = JasperFillManager.fillReport(report, exportService.loadSubreports(report, reportSqlName), exportRecord);

      new ReportExporter(ExportFormat.LISP).setInput(print).setOutput(out, "Cp1251").exportReport();
   }

   public AbstractJasperReport setDatabase(DatabaseSession ds) {
      database = ds;
      return this;
   }

   protected abstract void prepareData(Map reportData);

   protected abstract Map getParameters();

   protected abstract Properties getQueryProperties();

   private void checkDatabaseSet() {
      if (database == null) {
         throw new RuntimeException(messagePrefix + "database");
      }
   }
}
