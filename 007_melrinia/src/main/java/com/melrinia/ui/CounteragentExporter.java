/*
 * Exports the chosen counteragents as XML to the file named by FILE and answers with a raw-doc
 * response. The id list and the dictionary type come from the request parameters. Any failure
 * while opening or writing the file becomes a ServiceException with code 4.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.counteragents.ThesaurusType;

import com.melrinia.service.Response;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CounteragentExporter implements RequestHandler {

    private static final String THESAURUS_NAME_KEY = "THESAURUS_NAME";
    private static final String COUNTERAGENT_IDS_KEY = "COUNTERAGENT_IDS";

    public Response handle(ServiceRequest sreq) throws ServiceException {
        Properties props = sreq.parameters;
        // Parsing happens outside the try, so a malformed id escapes as NumberFormatException
        // rather than ServiceException.
        List<Long> couneragentIds = parseCounteragentIds(props.getProperty(COUNTERAGENT_IDS_KEY));
        ThesaurusType dictionaryType = ThesaurusType.getValueOf(props.getProperty(THESAURUS_NAME_KEY));

        // A missing FILE property also fails inside this try, so it is reported as the same export
        // error; the stream is closed before the response is returned.
        try (FileOutputStream os = new FileOutputStream(new File(props.getProperty("FILE")))) {
            XmlDocumentWriter xmlWriter = new XmlDocumentWriter(dictionaryType, couneragentIds);
            xmlWriter.write(os);
            EncodedText data = new EncodedText();
            return new Response(sreq.queryName, data, "raw-doc");

        } catch (Exception e) {
            throw new ServiceException( 4,
                    Messages.getMessage("MachineExportCounteragentsError"));
        }
    }

    @Override
    public boolean usesClientDb() {
        return true;
    }

    /**
     * Ids are separated by semicolons: "12;40" gives [12, 40]. An empty or missing string gives an
     * empty list.
     */
    private List<Long> parseCounteragentIds(String counteragentsStr) {
        List<Long> ids = new ArrayList<>();
        if (StringUtils.isEmpty(counteragentsStr)) {
            return ids;
        }
        for (String idStr : counteragentsStr.split(";")) {
            ids.add(Long.parseLong(idStr));
        }
        return ids;
    }
}
