package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.ServiceException;
import com.melrinia.ibank.export.SettingsProvider;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Класс, инкапсулирующий процесс выгрузки по списку запросов в поток.
 * Для каждого запроса возвращается результат его обработки.
 */
public class DocumentBatchProcessor {
    /**
     * Обрабатывает запросы по одному, выгружая найденные операции в поток.
     * @param reqList   список запросов
     * @param out       выходной поток
     * @return Map[<запрос> : <информация по результату обработки запроса>]
     * @throws ChainedException
     * @throws ServiceException
     */
    public Map processBatch(List<OpersExportInfo> reqList, OutputStream out) throws ChainedException, ServiceException {
        AccountExportOptions opts = new AccountExportOptions();
        Map<OpersExportInfo, TokenInfo> result;
        StatementExporter exporter;

        // The export settings are read once and shared by every request in the batch.
        SettingsProvider params = new PrintExportService(SinkerServer.getClientDb()).getExportSettings();
        // The flag passed in marks a single-request batch, which the exporter may format
        // differently.
        exporter = new StatementExporter(opts, params.getSettings(), reqList.size() == 1, out);
        result = new HashMap<OpersExportInfo, TokenInfo>(reqList.size());

        // для каждого запроса фиксируем результат обработки и выгружаем найденные операции
        for (OpersExportInfo req : reqList) {
            try {
                ExportData data = opts.extractOperations(req, true);
                // The status is decided from whether the rows have a first element, before export
                // consumes them.
                result.put(req, new TokenInfo(data.getRows().hasNext() ? ExportStatus.OK : ExportStatus.NO_OPERATION, null));
                exporter.export(data.getRows(), req);
            } catch (Exception e) {
                result.put(req, new TokenInfo(ExportStatus.ERROR, e.getLocalizedMessage()));
            }
        }

        return result;
    }


    /**
     * Сначала извлекает операции по всем запросам, затем пишет их
     * одним файлом обмена.
     */
    public Map processBatchGrouped(List<OpersExportInfo> reqList, OutputStream out) {
        Map<OpersExportInfo, TokenInfo> result;
        Map<OpersExportInfo, ExportData> dataMap;
        Collection<Map> fields;
        BankInfoProvider exportOptions = new BankInfoProvider();
        ClientBankExchangeWriter writer;

        fields = new ArrayList<Map>(reqList.size());
        result = new HashMap<OpersExportInfo, TokenInfo>(reqList.size());
        // A LinkedHashMap keeps the documents in request order in the output file. The result
        // map's order does not matter.
        dataMap = new LinkedHashMap<OpersExportInfo, ExportData>(reqList.size());

        /*
        * получаем результат для каждого запроса,
        * но документы пока не выгружаем.
        *
        * Сначала надо собрать коллекцию полей для всех документов, чтобы потом построить файл.
        * Запросы с ошибками в файл не попадают
        */
        for (OpersExportInfo req : reqList) {
            // Failed requests get ERROR now and are left out of both dataMap and fields, so they
            // never reach the file.
            try {
                ExportData data = exportOptions.extractOperations(req, true);
                dataMap.put(req, data);
                fields.add(data.getFields());
            } catch (Exception e) {
                result.put(req, new TokenInfo(ExportStatus.ERROR, e.getLocalizedMessage()));
            }
        }
        // When every request failed, nothing at all is written to the stream, not even a header,
        // and only the ERROR entries are returned.
        if (dataMap.isEmpty()) {
            // ничего не найдено
            return result;
        }
        writer = new ClientBankExchangeWriter(exportOptions, out);
        // запишем заголовок
        writer.writeExchangeFile(fields);

        // запишем собственно данные
        for (Map.Entry<OpersExportInfo, ExportData> entry : dataMap.entrySet()) {
            OpersExportInfo req = entry.getKey();
            Iterator<Map> doc = entry.getValue().getRows();
            ExportStatus status = ExportStatus.NO_OPERATION;

            if (doc.hasNext()) {
                writer.writeDocuments(req, doc);
                status = ExportStatus.OK;
            }
            result.put(req, new TokenInfo(status, null));
        }
        // The footer is written even when no request produced documents; the file then holds only
        // a header and a footer.
        writer.writeFooter();
        return result;
    }


    /**
     * В рамках пачки, где операций может быть много, пишем файл потоком
     *
     */
    public Map processBatchStreamed(List<OpersExportInfo> reqList, OutputStream out) {
        Map<OpersExportInfo, TokenInfo> result;
        AccountOperationsExportOptions exportOptions = new AccountOperationsExportOptions();
        OperationsListWriter writer;

        result = new HashMap<OpersExportInfo, TokenInfo>(reqList.size());
        writer = new OperationsListWriter(exportOptions, out);
        // A single writer is shared across requests, so all operations go into one continuous
        // stream.
        for (OpersExportInfo req : reqList) {
            try {
                ExportData data = exportOptions.extractOperations(req, true);
                TokenInfo info = new TokenInfo(data.getRows().hasNext() ? ExportStatus.OK : ExportStatus.NO_OPERATION, null);
                // items records what the writer reported for this request. The status is taken
                // before writing, from the first row.
                info.setItems(writer.exportOperations(data, req));
                result.put(req, info);
            } catch (Exception e) {
                result.put(req, new TokenInfo(ExportStatus.ERROR, e.getLocalizedMessage()));
            }
        }
        return result;
    }

    public TokenInfo processSingle(OpersExportInfo req, OutputStream out) {
        AccountOperationsExportOptions exportOptions = new AccountOperationsExportOptions();
        TokenInfo result;
        try {
            ExportData data = exportOptions.extractOperations(req, true);
            OperationsListWriter writer;
            // An empty result counts as an error for a single lookup by hash code, unlike the
            // batch methods, which report NO_OPERATION.
            if (!data.getRows().hasNext())
                throw new RuntimeException("Операция с хэш-кодом '"+req.getOperationHash()+"' не найдена");
            // The writer is created only after rows are confirmed, so nothing is written to out
            // for a missing operation.
            writer = new OperationsListWriter(exportOptions, out);
            result = new TokenInfo(ExportStatus.OK, null);
            result.setItems(writer.exportOperations(data, req));
        } catch (Exception e) {
            result = new TokenInfo(ExportStatus.ERROR, e.getLocalizedMessage());
        }
        return result;
    }

}
