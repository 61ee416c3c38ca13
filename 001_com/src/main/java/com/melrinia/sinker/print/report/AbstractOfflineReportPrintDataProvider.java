/*
 * Base for reports printed offline in a single Jasper run. The static factory maps a report name
 * to a concrete exporter, and the subclass reads export parameters in parseRequest and supplies
 * request properties. next sends one request through the RequestHandler and returns its
 * ListResponse. createJasperDataSource then wraps the response header, its content rows and the
 * extra fields the subclass supplies into a ReportDataSource. The provider yields exactly one
 * item, because hasNext turns false after the first next.
 */
package com.melrinia.sinker.print.report;

import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.ibank.print.datasource.ReportDataSource;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.budget_reports.OfflineBudgetCalendarExporter;
import com.melrinia.sinker.export.budget_reports.OfflineBudgetItemOpersExporter;
import com.melrinia.sinker.export.budget_reports.OfflineBudgetReportExporter;
import com.melrinia.sinker.export.budget_reports.OfflineCashFlowReportExporter;
import com.melrinia.sinker.export.contract.OfflineContractExecReportExporter;
import com.melrinia.sinker.export.notification_statistic.OfflineNotificationStatisticClientExporter;
import com.melrinia.sinker.export.notification_statistic.OfflineNotificationStatisticDetailedExporter;
import com.melrinia.sinker.export.overturns.OfflineOverturnBalanceExporter;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;

public abstract class AbstractOfflineReportPrintDataProvider implements IPrintDataProvider<ListResponse<Content>> {

    protected final IJeevesDao clientDao;
    protected final IJeevesDao ibankDao;

    private final RequestHandler handler;
    private final String entityName;
    private final String formName;
    private final String uid;

    private boolean needNext = true;

    /**
     * Matches the exact report name; note that "doc/budget_item_extract" carries a prefix while
     * the others do not. A null or unlisted name throws IllegalArgumentException.
     */
    static AbstractOfflineReportPrintDataProvider getReportPrintDataProvider(String reportName, IJeevesDao clientDao, IJeevesDao ibankDao) {
        if (reportName == null) {
            throw new IllegalArgumentException("Не задан тип отчета");
        }
        switch (reportName) {
            case "sms_client_report":
                return new OfflineNotificationStatisticClientExporter(clientDao, ibankDao);
            case "sms_detailed_report":
                return new OfflineNotificationStatisticDetailedExporter(clientDao, ibankDao);
            case "contract":
                return new OfflineContractExecReportExporter(clientDao, ibankDao);
            case "overturn_balance":
                return new OfflineOverturnBalanceExporter(clientDao, ibankDao);
            case "cash_flow":
                return new OfflineCashFlowReportExporter(clientDao, ibankDao);
            case "doc/budget_item_extract":
                return new OfflineBudgetItemOpersExporter(clientDao, ibankDao);
            case "budget_calendar":
                return new OfflineBudgetCalendarExporter(clientDao, ibankDao);
            case "budget":
                return new OfflineBudgetReportExporter(clientDao, ibankDao);
            default:
                throw new IllegalArgumentException("Неподдерживаемый тип отчета: " + reportName);
        }
    }

    protected AbstractOfflineReportPrintDataProvider(String uid, String entityName, RequestHandler handler, IJeevesDao clientDao, IJeevesDao ibankDao) {
        // Uses the entity name as the form name too, so an entity "x" gets the form "jr_x".
        this(uid, entityName, entityName, handler, clientDao, ibankDao);
    }

    protected AbstractOfflineReportPrintDataProvider(String uid, String entityName, String formName, RequestHandler handler, IJeevesDao clientDao, IJeevesDao ibankDao) {
        this.uid = uid;
        this.entityName = entityName;
        // Form names always get the "jr_" prefix here, and ReportPrintHandler passes the result to
        // the form loader unchanged.
        this.formName = "jr_" + formName;
        this.handler = handler;
        this.clientDao = clientDao;
        this.ibankDao = ibankDao;
    }

    @Override
    public boolean hasNext() { return needNext; }

    @Override
    public ListResponse<Content> next() {
        if (!hasNext())
            throw new NoSuchElementException();
        // The flag is cleared before the request is sent, so a failing request leaves the provider
        // exhausted and it is not retried.
        needNext = false;
        Properties properties = getProperties();
        // The two DAOs go into the subclass's properties under fixed keys and replace any entries
        // the subclass put under those same keys.
        properties.put("$client_dao", clientDao);
        properties.put("$ibank_dao", ibankDao);
        Request request = new Request(null, uid, properties, null);
        try {
            // The response data is cast unchecked to ListResponse<Content>. Any exception from
            // invoke or getData is rethrown as a RuntimeException that names the uid.
            return (ListResponse<Content>) handler.invoke(request).getData();
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при загрузке отчета " + uid, e);
        }
    }

    @Override
    public JRDataSource createJasperDataSource(ListResponse<Content> reportContent) throws Exception {
        // The rows are handed over as an iterator over the response content, together with the
        // header and the subclass's additional fields.
        return new ReportDataSource(reportContent.getHeader(), reportContent.getContent().iterator(), getAdditionalFields(reportContent));
    }

    @Override
    public void close() {

    }

    /**
     * Called by ReportPrintHandler before the provider is returned, so subclasses can read the
     * export parameters that getProperties needs later.
     */
    public abstract void parseRequest(Map<String, String> exportData);

    /**
     * Called once per next. The DAO entries are added to the returned object afterwards.
     */
    public abstract Properties getProperties();

    public abstract Map<String, Object> getAdditionalFields(ListResponse<Content> reportContent) throws Exception;

    /**
     * Package-private accessors that ReportPrintHandler uses to build the form loader.
     */
    String getEntityName() { return entityName; }

    String getFormName() { return formName; }
}
