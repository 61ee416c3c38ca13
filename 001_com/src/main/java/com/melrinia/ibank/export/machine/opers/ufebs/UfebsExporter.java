/*
 * Exports one operations report as UFEBS packages. First it stores every operation in the helper's
 * cache under userInfo, from and one counter value. Then it reads that cache back per package type
 * and writes up to three ZIP entries: ED211, EPD and ESID. Each operation is stored for ED211. The
 * payer field C and the operation code decide whether it is also stored for EPD or ESID.
 * counterCacheKey and emptyExportData stay on the instance after export so callers can read them.
 */
package com.melrinia.ibank.export.machine.opers.ufebs;

import com.melrinia.ibank.export.ExtractOperationCode;
import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * Класс, заполняющий кэш и отдающий пакеты по стандарту УФЭБС
 */
public class UfebsExporter {
    private final ZipOutputStream zipOutputStream;
    /**
     * Taken from the counter once per export call. It is both the cache key for every store and
     * get and the EDNo of the ED211 package.
     */
    private long counterCacheKey;
    /**
     * Becomes false once any package is written and is never set back to true. Across repeated
     * export calls it records whether any call wrote something.
     */
    private boolean emptyExportData = true;

    public UfebsExporter(ZipOutputStream zipOutputStream) {
        this.zipOutputStream = zipOutputStream;
    }

    @SuppressWarnings("unchecked")
    public void export(OperationsReport operationsReport, IUfebsOpersExporterHelper ufebsOpersExporterHelper,
                       String userInfo, long from, long to, String loginName, UfebsCounter counter)
            throws IOException {
        Map<String, String> header = operationsReport.getHeader();
        ufebsOpersExporterHelper.prepareHeader(header);
        Iterator<Map<String, String>> operationsIterator = operationsReport.getTopics();
        // The key is drawn before caching so every storeExportData and getExportData call in this
        // run uses the same value.
        counterCacheKey = counter.next();
        // сложим все данные для экспорта в кэш
        while (operationsIterator.hasNext()) {
            Map<String, String> operation = operationsIterator.next();
            // The code is resolved with "RUB" as the second argument, and the same value drives
            // both the helper's preparation and the routing below.
            ExtractOperationCode codeEnum = ExtractOperationCode.getOperationCode(operation.get("OC"), "RUB");
            // This runs before the first store, so whatever it puts into the operation map is
            // there when the map is stored.
            ufebsOpersExporterHelper.prepareAdditionalContent(operation, codeEnum, from, to);
            ufebsOpersExporterHelper.storeExportData(IUfebsOpersExporterHelper.UfebsExportDataType.ED211, operation, userInfo, from, counterCacheKey);
            // Формировать ЭПД при наличии заполненного реквизита Плательщик
            if (MachineExportUtils.isNotBlank(operation.get("C"))) {
                if (ExtractOperationCode.PAYMENT == codeEnum) {
                    ufebsOpersExporterHelper.storeExportData(IUfebsOpersExporterHelper.UfebsExportDataType.EPD, operation, userInfo, from, counterCacheKey);
                }
                // Формировать сведения о ПД при внесении наличности
                if (ExtractOperationCode.CASH_PAYMENT_DECLARATION == codeEnum) {
                    ufebsOpersExporterHelper.storeExportData(IUfebsOpersExporterHelper.UfebsExportDataType.ESID, operation, userInfo, from, counterCacheKey);
                }
            // формировать сведения о ПД при выдаче наличности
            } else if (ExtractOperationCode.CASH_CHECK == codeEnum
                    // и при платежных поручениях
                    || ExtractOperationCode.PAYMENT == codeEnum) {
                ufebsOpersExporterHelper.storeExportData(IUfebsOpersExporterHelper.UfebsExportDataType.ESID, operation, userInfo, from, counterCacheKey);
            }
        }
        // если экспортируются не все операции, то этого пакета не будет
        if (!Boolean.valueOf(header.get("USED_EXTENDED_FILTER"))) {
            // теперь скинем все ED211 в зип
            PackageTranslator pt211 = new PackageTranslator(zipOutputStream, PackageType.ED211);
            // Boolean.valueOf gives false for null or any text other than "true" in any case. So
            // ED211 is written unless the header flag reads true, and its EDNo is the cache key
            // itself.
            pt211.beginTranslation(header, loginName, counterCacheKey);
            for (Map<String, String> data : ufebsOpersExporterHelper.getExportData(IUfebsOpersExporterHelper.UfebsExportDataType.ED211, userInfo, from, counterCacheKey)) {
                pt211.translate(data);
            }
            pt211.endTranslation();
            emptyExportData = false;
        }

        // EPD and ESID entries appear only when their cached lists are non-empty.
        List<Map<String, String>> operExportData = ufebsOpersExporterHelper.getExportData(IUfebsOpersExporterHelper.UfebsExportDataType.EPD, userInfo, from, counterCacheKey);
        if (!operExportData.isEmpty()) {
            // Runs before beginTranslation because the EPD root tag reads QUANTITY and SUM from
            // this header.
            ufebsOpersExporterHelper.prepareEpdPackageSum(header, userInfo, from, counterCacheKey);
            PackageTranslator pte = new PackageTranslator(zipOutputStream, PackageType.EPD);
            // EPD takes a new counter value for its EDNo rather than the cache key, and the
            // counter advances only when this package is written.
            pte.beginTranslation(header, loginName, counter.next());
            // плательщик ПД (Платежный документ)
            for (Map<String, String> data : operExportData) {
                pte.translate(data);
            }
            pte.endTranslation();
            emptyExportData = false;
        }

        operExportData = ufebsOpersExporterHelper.getExportData(IUfebsOpersExporterHelper.UfebsExportDataType.ESID, userInfo, from, counterCacheKey);
        if (!operExportData.isEmpty()) {
            PackageTranslator pts = new PackageTranslator(zipOutputStream, PackageType.ESID);
            // ESID likewise takes its own counter value, drawn only when it has data.
            pts.beginTranslation(header, loginName, counter.next());
            // Информация по ПД, сформированным юридическим лицом
            for (Map<String, String> data : operExportData) {
                pts.translate(data);
            }
            pts.endTranslation();
            emptyExportData = false;
        }
    }

    public long getCounterCacheKey() {
        return counterCacheKey;
    }

    public boolean isEmptyExportData() {
        return emptyExportData;
    }
}
