/*
 * Handles a request to export the selected beneficiaries or recipients as a zip archive. It
 * answers with an id under which the file can be fetched. invoke takes the client DAO from the
 * request parameters, and the id string and reference name from the request data. It strips a
 * leading "ref/" from the name and maps the name to a ThesaurusType. doExport writes one zip entry
 * into a temporary file through CounteragentsExportEngine. It then registers the file with Handler
 * under a fresh process id, which becomes the response object.
 */
package com.melrinia.sinker.export.counteragents;

import com.melrinia.ibank.export.machine.counteragents.ThesaurusType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.MachineExportResponse;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Сервис выгрузки выбранных контрагентов (бенефициаров/получателей).
 *
 */
public class MachineExportCounteragents implements RequestHandler {

    /**
     * Key in the request data that holds the reference name, possibly with a "ref/" prefix.
     */
    private static final String THESAURUS_NAME = "COUNTERAGENT_EXPORT_NAME";
    /**
     * Key in the request data that holds the selected ids, separated by semicolons.
     */
    private static final String COUNTERAGENT_IDS = "COUNTERAGENT_IDS";

    @Override
    @SuppressWarnings("unchecked")
    public Response invoke(Request request)  throws SinkerException  {
        RequestParam rp = request.param;

        Map<String, Object> data = (Map<String, Object>) request.data;
        IJeevesDao dao = (IJeevesDao) rp.get("$client_dao");

        // For example, "12;34" gives [12, 34]. A null or empty string gives an empty list, and the
        // engine then exports every record.
        List<Long> counteragentIds = getCounteragentIds((String) data.get(COUNTERAGENT_IDS));
        String thesaurusName = (String) data.get(THESAURUS_NAME);
        // Only the first "ref/" is removed, so "ref/X" becomes "X". The pattern has no regex
        // metacharacters, so replaceFirst matches it literally.
        if (thesaurusName.contains("ref/")) {
            thesaurusName = thesaurusName.replaceFirst("ref/", "");
        }

        MachineExportResponse exportResult = doExport(dao, ThesaurusType.getValueOf(thesaurusName), counteragentIds);

        Response response = new Response(
                request.uid,
                exportResult.getFileId(),
                "object");

        return response;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Экспортирует выбранных для экспорта контрагентов.
     *
     * @param dao подключение к БД
     * @param thesaurusType метод получения контрагентов
     * @param counteragentIds - идентификаторы выбранных для экспорта контрагентов
     */
    public MachineExportResponse doExport(IJeevesDao dao, ThesaurusType thesaurusType, List<Long> counteragentIds) throws SinkerException {
        try {
            File file = ExportUtils.createTempExportFile();
            // The same value serves as the key for addExportFile and as the file id returned to
            // the client, which is how a later request finds this file.
            String filePrefix = String.valueOf(Handler.getNextProcessId());

            // try-with-resources closes the zip, and with it the file stream, on every path. The
            // archive is only complete after that close, which happens after registration but
            // before doExport returns.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                // The entry name depends on the type. An unknown type throws here, before any data
                // is read.
                zip.putNextEntry(new ZipEntry(getFileName(thesaurusType)));
                CounteragentsExportEngine engine = new CounteragentsExportEngine(thesaurusType, counteragentIds);
                engine.export(zip, dao);
                zip.closeEntry();
                Handler.addExportFile(filePrefix, file.getPath());
                MachineExportResponse exportResponse = new MachineExportResponse();
                exportResponse.setFileId(filePrefix);
                return exportResponse;
            }
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("MachineExportCounteragentsError"));
        }
    }

    private List<Long> getCounteragentIds(String counteragentIds) {
        List<Long> result = new ArrayList<>();
        if(StringUtils.isEmpty(counteragentIds)) {
            return result;
        }
        // A blank segment, as in "1;;2", or a non-numeric one makes Long.parseLong throw
        // NumberFormatException. invoke does not catch it.
        String[] ids = counteragentIds.split(";");
        for (String id : ids) {
            result.add(Long.parseLong(id));
        }
        return result;
    }
    
    private String getFileName(ThesaurusType thesaurusType) {
        if (thesaurusType == ThesaurusType.BENEFICIARIES) {
            return "Справочник бенефициаров";
        } else if (thesaurusType == ThesaurusType.RECIPIENTS) {
            return "Справочник контрагентов";
        } else {
            throw new RuntimeException("Неизвестный тип экспортируемого справочника " + thesaurusType);
        }
    }

}
