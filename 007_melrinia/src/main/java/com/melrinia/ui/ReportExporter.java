/*
 * Runs one report export as a template. Subclasses adjust the incoming parameters, build the
 * request properties and convert the returned data. `export` loads the compiled Jasper report
 * named `reportName`, sends a request to the handler and expects a `BudgetOperationBundle` back.
 * It then fills the report from that bundle's parameters and operations, and writes the result to
 * the caller's stream in LISP format using the Cp1251 encoding.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.util.DatabaseSession;

import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerServer;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public abstract class ReportExporter {

    private final RequestHandler server;
    private final String reportName;

    protected ReportExporter(RequestHandler server, String reportName) {
        this.server = server;
        this.reportName = reportName;
    }

    public void export(Map paramsIn, OutputStream out) throws Exception {
        prepareParams(paramsIn);

        DatabaseSession clientDb = SinkerServer.getClientDb();
        JasperReport jasperReport = new PrintExportService(clientDb).loadJasperReport(reportName, "jr_" + reportName);

        Properties props = createProperties();
        // The client database reaches the request handler through the `$client_db` property.
        props.put("$client_db", clientDb);

        ServiceRequest serviceRequest = new ServiceRequest(null, null, props, null);

        // The handler's data must be a `BudgetOperationBundle`, otherwise the cast throws.
        BudgetOperationBundle dataSet = (BudgetOperationBundle) server.handle(serviceRequest).getData();

        // `toDataList` must return maps, one per report row, since a map-collection data source
        // reads each row's fields from a map.
        JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport,
                toDataMap(dataSet.parameters),
                new JRMapCollectionDataSource(toDataList(dataSet.operations.iterator())));

        ExportFormat eFormat = ExportFormat.LISP;
        new com.melrinia.ibank.export.ReportExporter(eFormat).setInput(jasperPrint)
                .setOutput(out, "Cp1251").exportReport();
    }

    protected abstract void prepareParams(Map params);

    protected abstract Properties createProperties();

    protected abstract Map toDataMap(ObjectContent parameters);

    protected abstract List toDataList(Iterator operations);

}
