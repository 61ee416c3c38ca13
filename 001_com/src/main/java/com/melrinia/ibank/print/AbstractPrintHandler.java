/*
 * Drives batch printing: a data provider yields input items, the form loader fills one Jasper
 * report per item, and subclasses decide in addFilledData how each filled report joins
 * jasperPrintList. One parameter map is shared across all items and calls. It carries the export
 * flags, an optional virtualizer and whatever the provider adds.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;

public abstract class AbstractPrintHandler<InputType> {

    private final Map<String, Object> reportParameters = new HashMap<>();

    protected final List<JasperPrint> jasperPrintList;
    protected final IExportService exportService;

    public AbstractPrintHandler(List<JasperPrint> jasperPrintList, IExportService exportService) {
        this.jasperPrintList = jasperPrintList;
        this.exportService = exportService;
    }

    /**
     * Дополнительные проверки перед печатью
     */
    public void checkBeforePrint() {
        // can be overridden
    }

    /**
     * Заполняет шаблон данными для отчета
     * Возвращает массив заполненных шаблонов
     */
    protected final List<JasperPrint> createJasperPrints(ExporterType exportType) throws Exception {
        // XLSX output sets both IS_XLSX and IS_IGNORE_PAGINATION to true; any other type sets both
        // to false.
        boolean isXlsx = exportType == ExporterType.XLSX;
        reportParameters.put("IS_XLSX", isXlsx);
        reportParameters.put("IS_IGNORE_PAGINATION", isXlsx);

        AbstractPrintFormLoader<InputType> formLoader = getPrintFormLoader(exportType);
        // Try-with-resources closes the provider even when filling fails.
        try (IPrintDataProvider<InputType> provider = getDataProvider()) {
            while (provider.hasNext()) {
                InputType data = provider.next();
                JRDataSource ds = provider.createJasperDataSource(data);
                // Provider values, and the REPORT_LOCALE added by fill, land in the shared map, so
                // they stay visible for later items unless overwritten.
                provider.putAdditionalParams(reportParameters);
                JasperPrint filledReport = formLoader.fill(data, ds, reportParameters);

                prepareFilledData(data, filledReport);
                addFilledData(provider.getCurrentIndex(), filledReport);
            }
        }
        return jasperPrintList;
    }

    /**
     * Takes effect only for reports filled after this call, since fill reads the shared map.
     */
    final void setVirtualizer(JRVirtualizer virtualizer) {
        reportParameters.put("REPORT_VIRTUALIZER", virtualizer);
    }

    public boolean needVirtualizer() {
        return false;
    }

    protected void prepareFilledData(InputType data, JasperPrint filledReport) {
        // can be overridden for prepare filled jaspers
    }

    public abstract IPrintDataProvider<InputType> getDataProvider();

    /**
     * Возвращает загрузчик шаблона для jasper
     */
    public abstract AbstractPrintFormLoader<InputType> getPrintFormLoader(ExporterType exportType) throws Exception;

    public abstract void addFilledData(int currentIndex, JasperPrint filledReport);
}
