/*
 * Answers a service request with a salary registry report built from stored documents of type DT.
 * It loads the documents either by an explicit DOC_ID list or by a query on type, optional
 * statuses and an optional date range. Every document is converted to a record and merged into one
 * shared data map. That map becomes the single row of the "jr_salary_registry" Jasper report, and
 * the filled report is exported as LISP-format bytes in Cp1251. Every failure is reported as a
 * ServiceException with code 4.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.ibank.export.ReportExporter;

public class SalaryRegistryExporter implements RequestHandler {
  public Response handle(ServiceRequest request) throws ServiceException {
    Properties params = request.parameters;
    // The session is read as an object from the parameters under "$client_db", so get is used
    // instead of getProperty.
    DatabaseSession db = (DatabaseSession) params.get("$client_db");
    String typeDoc = params.getProperty("DT");
    if (typeDoc == null) {
      throw new ServiceException(4, Messages.getMessage("ParamNotFound", "DT"));
    }
    List docs = null;
    try {
      docs = loadDocuments(db, typeDoc, params);
    } catch (ChainedException e) {
      throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"), e);
    }
    // An empty result is an error, so the report is never filled without at least one document.
    if (docs.isEmpty()) {
      throw new ServiceException(4, Messages.getMessage("ExportSalaryRegistry-NOTHING_TO_EXPORT"));
    }
    SalaryRegistryExporter2 exporter = new SalaryRegistryExporter2(typeDoc);
    Map data = new HashMap();
    // Every document populates the same data map, so the report receives one row built from all of
    // them instead of one row per document.
    for (Iterator it = docs.iterator(); it.hasNext();) {
      PersistentDocument doc = (PersistentDocument) it.next();
      exporter.populate(RecordConverter.buildRecord(typeDoc, doc.getContent()), data);
    }

    try {
      PrintExportService printSvc = new PrintExportService(db);
      JasperReport report = printSvc.loadJasperReport("salary", "jr_salary_registry");
      Map subreports = printSvc.loadSubreports(report, "salary");
      // A one-element collection holding the shared map gives the report exactly one record.
      JRDataSource ds = new JRMapCollectionDataSource(Arrays.asList(new Map[] {data}));
      JasperPrint jasperPrint = JasperFillManager.fillReport(report, subreports, ds);
      // экспортируем документ
      ByteArrayOutputStream bao = new ByteArrayOutputStream();
      new ReportExporter(ExportFormat.LISP)
          .setInput(jasperPrint)
          .setOutput(bao, "Cp1251")
          .exportReport();
      byte[] bytes = bao.toByteArray();
      return new Response(request.queryName, bytes, "raw-properties");
    } catch (Exception e) {
      throw new ServiceException(4, Messages.getMessage("ExportSalaryRegistry-EXPORT_ERROR"), e);      
    }
  }

  public boolean usesClientDb() {
    return true;
  }

  private List loadDocuments(DatabaseSession db, String typeDoc, Properties params) throws ChainedException, DocumentQueryException {
    List docs = new ArrayList();
    // When DOC_ID is present, only those documents are loaded, and STATUS, BDate and EDate are
    // ignored.
    Long[] docIds = parseDocIds(params.getProperty("DOC_ID"));
    if (docIds == null) {
      Integer[] statuses = parseStatuses(params.getProperty("STATUS"));
      // Placeholders map to parameters: {0} is the type, {1} the statuses, {2} the begin date and
      // {3} the end date.
      String qlString = "type=={0}";
      if (statuses != null) {
        qlString = qlString + " && " + "status"+" IN {1}";
      }
      //усложняем запрос за счет соответствующих ключей фильтрации
      String dateCondition = buildDateFilter(params.getProperty("BDate"), params.getProperty("EDate"));
      if(dateCondition!=null){
        DateRangeFilter filter = new DateRangeFilter(typeDoc, dateCondition);
        String q = filter.buildString();
        qlString = qlString + " && " + q;
      }


      ObjectQuery query = new ObjectQuery(PersistentDocument.class, qlString).setParameter(0, typeDoc);
      if (statuses != null) {
        query.bindParameter(1, statuses);
      }
      if (dateCondition != null) {
        String beginDate = params.getProperty("BDate");
        String endDate = params.getProperty("EDate");
        if (StringUtils.isNotEmpty(beginDate)) {
          // Indexes 2 and 3 are set only for a non-empty date, matching buildDateFilter, which
          // adds {2} or {3} only in the same cases.
          query.setParameter(2, beginDate);
        }
        if (StringUtils.isNotEmpty(endDate)) {
          query.setParameter(3, endDate);
        }
      }
      SortableObjectSet set = db.query(query);
      int count = set.size();
      for (int i = 0; i < count; i++) {
        docs.add((PersistentDocument) set.getObject(i));
      }
    } else {
      // Documents are loaded one by one in DOC_ID order, with no check that each id exists or has
      // type DT.
      for (Long aDocId : docIds) {
        docs.add((PersistentDocument) db.load(aDocId));
      }
    }
    return docs;
  }

  /**
   * Splits on ';', so "12;15" gives [12, 15]. A trailing ';' is dropped by split, while an inner
   * empty token such as "12;;15" makes Long.parseLong throw NumberFormatException.
   */
  private Long[] parseDocIds(String docIds) {
    if (StringUtils.isEmpty(docIds)) {
      return null;
    }
    List l = new ArrayList();
    String[] s = docIds.split(";");
    for (String aS : s) {
      l.add(Long.parseLong(aS));
    }
    return (Long[]) l.toArray(new Long[l.size()]);
  }

  /**
   * Same parsing as parseDocIds, but into Integers: "1;2" gives [1, 2].
   */
  private Integer[] parseStatuses(String statuses) {
    if (StringUtils.isEmpty(statuses)) {
      return null;
    }
    List l = new ArrayList();
    String[] s = statuses.split(";");
    for (String aS : s) {
      l.add(Integer.parseInt(aS));
    }
    return (Integer[]) l.toArray(new Integer[l.size()]);
  }

  // склеивает условия по начальной и конечной дате в одно
    private String buildDateFilter(String beginDate, String endDate) {
        // For example, both dates give "[0]>={2} && [0]<={3}", an end date alone gives "[0]<={3}",
        // and neither gives null.
        String dateFilter=null;
        if(StringUtils.isNotEmpty(beginDate)){
            dateFilter = "[0]>={2}";
        }
        if (StringUtils.isNotEmpty(endDate)) {
          dateFilter = (dateFilter==null?"":(dateFilter+" && ")) + "[0]<={3}";
        }
        return dateFilter;
    }
}
