/*
 * Serves an operations-export request. It decodes the JSON in REQUEST_DATA into an
 * OperationsRequest, validates it, and loads the statement data through ExtractLoader using
 * properties translated from the request. It then fills a Jasper report chosen by format and
 * currency with bank-info records and exports the result to bytes in Cp1251 for a "raw-properties"
 * response. All failures surface as ServiceException code 4.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.ibank.export.PrintOptions;
import com.melrinia.ibank.export.ReportExporter;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class OperationsExporter
implements RequestHandler {
    public Response handle(ServiceRequest request) throws ServiceException {
        Properties params = request.parameters;
        // The caller puts the client DatabaseSession under "$client_db". buildParameters forwards it
        // so the loader can query the same session.
        DatabaseSession clientDb = (DatabaseSession)params.get("$client_db");
        PrintExportService printExport = new PrintExportService(clientDb);
        Gson gson = JsonSupport.getGson();
        try {
            // Gson returns null for a missing REQUEST_DATA, so validate then throws and the catch
            // below converts it.
            OperationsRequest req = gson.fromJson(params.getProperty("REQUEST_DATA"), OperationsRequest.class);
            req.validate();
            ExtractLoader loader = new ExtractLoader();
            Properties loaderParams = this.buildParameters(req, clientDb);
            // Only the parameters are set; the loader gets no query name.
            ServiceRequest loaderRequest = new ServiceRequest(null, null, loaderParams, null);
            // The loader's data is cast to BudgetOperationBundle; any other type fails here and is
            // wrapped below.
            BudgetOperationBundle budgetOperationBundle = (BudgetOperationBundle)loader.handle(loaderRequest).data;
            StringBuilder reportNameBuilder = new StringBuilder("jr_opers_").append(req.format);
            // Any currency other than "RUR", including a missing one, selects "_cur". For format
            // "f1" and RUR the name is "jr_opers_f1_rur".
            reportNameBuilder.append("RUR".equals(budgetOperationBundle.parameters.get("CURRENCY")) ? "_rur" : "_cur");
            ArrayList<JasperPrint> result = new ArrayList<JasperPrint>();
            // The same module name locates both the main report and its subreports.
            String moduleName = "vip";
            JasperReport operReport = printExport.loadJasperReport(moduleName, reportNameBuilder.toString());
            PrintOptions po = printExport.getPrintSettings();
            Map subrep = printExport.loadSubreports(operReport, moduleName);
            BankInfoExporter bankInfoExporter = new BankInfoExporter();
            // The filter carries only client, account and external flag. The remaining criteria
            // reached the data through buildParameters.
            JRDataSource bis = bankInfoExporter.createRecord(budgetOperationBundle, po, this.buildFilter(req));
            JasperPrint jasperPrint = JasperFillManager.fillReport(operReport, subrep, bis);
            result.add(jasperPrint);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ReportExporter reportExporter = new ReportExporter(ExportFormat.LISP);
            // The output encoding is fixed to Cp1251 whatever the report's content.
            reportExporter.setInput(result).setOutput(baos, "Cp1251").exportReport();
            return new Response(request.queryName, baos.toByteArray(), "raw-properties");
        }
        catch (Exception e) {
            // Wraps every exception, including a ServiceException from the loader, under code 4
            // with a localized message.
            throw new ServiceException(4, Messages.getMessage("ExportOperationsError"), e);
        }
    }

    @Override
    public boolean usesClientDb() {
        return true;
    }

    /**
     * Maps the request onto the key names ExtractLoader reads. The type is fixed to "doc/extract",
     * absent dates are left out, and present dates use the shared DateUtils format.
     */
    private Properties buildParameters(OperationsRequest req, DatabaseSession clientDb) {
        Properties p2 = new Properties();
        p2.put("$client_db", clientDb);
        p2.put("ACCOUNT_ID", String.valueOf(req.accountId));
        p2.put("CID", String.valueOf(req.clientId));
        p2.put("TYPE", "doc/extract");
        p2.put("IS_EXT_ACCOUNT", String.valueOf(req.isExternal));
        if (req.beginDate != null) {
            p2.put("bDate", DateUtils.getDateFormat().format(req.beginDate));
        }
        if (req.endDate != null) {
            p2.put("eDate", DateUtils.getDateFormat().format(req.endDate));
        }
        if (req.extendedFilter != null) {
            this.putIfNotNull(p2, "CORR_NAME", req.extendedFilter.corrName);
            this.putIfNotNull(p2, "CORR_BANK_BIC", req.extendedFilter.corrBankBic);
            this.putIfNotNull(p2, "CORR_ACC", req.extendedFilter.corrAcc);
            this.putIfNotNull(p2, "CORR_INN", req.extendedFilter.corrInn);
            this.putIfNotNull(p2, "AMOUNT_FROM", req.extendedFilter.amountFrom);
            this.putIfNotNull(p2, "AMOUNT_TO", req.extendedFilter.amountTo);
            this.putIfNotNull(p2, "DOC_NUM", req.extendedFilter.docNum);
            this.putIfNotNull(p2, "CHARGE_KBK", req.extendedFilter.chargeKbk);
            this.putIfNotNull(p2, "OPER_DETAILS", req.extendedFilter.operDetails);
            this.putIfNotNull(p2, "OPER_TYPE", req.extendedFilter.operType);
            // The EF_* fields are sent only when efName is not the literal "EMPTY". A null efName
            // passes this check, but putIfNotNull then drops it.
            if (!"EMPTY".equals(req.extendedFilter.efName)) {
                this.putIfNotNull(p2, "EF_NAME", req.extendedFilter.efName);
                this.putIfNotNull(p2, "EF_VALUE", req.extendedFilter.efValue);
                this.putIfNotNull(p2, "EF_OPERAND", req.extendedFilter.efOperand);
            }
        }
        p2.put("FORMAT", req.format);
        this.putIfNotNull(p2, "SORTING_ORDER", req.columnSortState);
        return p2;
    }

    /**
     * Needed because Properties is a Hashtable, and Hashtable.put throws NullPointerException on a
     * null value.
     */
    private void putIfNotNull(Properties p2, String name, Object value) {
        if (value != null) {
            p2.put(name, value);
        }
    }

    /**
     * Carries only the identifiers the bank-info records need: organization, account and external
     * flag.
     */
    private OpersExportInfo buildFilter(OperationsRequest req) {
        OpersExportInfo extractRequest = new OpersExportInfo();
        extractRequest.setOrganizationId(req.clientId);
        extractRequest.setAccountId(req.accountId);
        extractRequest.setExternal(req.isExternal);
        return extractRequest;
    }
}
