/*
 * Prints a report chosen by the export data's report type. A single provider is created lazily
 * through the factory and cached, so the data provider and the form loader refer to the same
 * instance. getDataProvider has that provider parse the export data before returning it, while
 * getPrintFormLoader only needs its entity and form names.
 */
package com.melrinia.sinker.print.report;

import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.AbstractOfflinePrintHandler;
import com.melrinia.sinker.print.OfflinePrintFormLoader;
import com.melrinia.sinker.services.impl.export.model.ReportExportData;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

public class ReportPrintHandler extends AbstractOfflinePrintHandler<ListResponse<Content>> {

    private final ReportExportData exportData;

    /**
     * Cached provider, shared by getDataProvider and getPrintFormLoader.
     */
    private AbstractOfflineReportPrintDataProvider dataProvider;

    public ReportPrintHandler(IJeevesDao clientDao, IJeevesDao iBankDao, ReportExportData exportData) {
        super(clientDao, iBankDao, null);
        this.exportData = exportData;
    }

    @Override
    public IPrintDataProvider<ListResponse<Content>> getDataProvider() {
        AbstractOfflineReportPrintDataProvider provider = getProvider();
        // parseRequest runs on every call, each time on the same cached instance.
        provider.parseRequest(exportData);
        return provider;
    }

    @Override
    public AbstractPrintFormLoader<ListResponse<Content>> getPrintFormLoader(ExporterType exporterType) throws Exception {
        AbstractOfflineReportPrintDataProvider provider = getProvider();
        // The form name already carries the "jr_" prefix added by the provider's constructor.
        return new OfflinePrintFormLoader<>(clientDao, exporterType, provider.getEntityName(), provider.getFormName());
    }

    private AbstractOfflineReportPrintDataProvider getProvider() {
        // The first call creates the provider. An unsupported or null report type throws
        // IllegalArgumentException here, from whichever method calls first.
        if (dataProvider == null) {
            dataProvider = AbstractOfflineReportPrintDataProvider.getReportPrintDataProvider(exportData.getReportType(), clientDao, iBankDao);
        }
        return dataProvider;
    }
}
