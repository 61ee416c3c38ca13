package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import com.melrinia.ibank.export.DateUtils;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.HistoryRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Вспомогательный класс для выгрузки набора подписей на документ.
 */
public class SignatureExporter {

    private DatabaseSession dataSession;

    private long docId;

    public SignatureExporter(DatabaseSession ds, long docId) {
        this.dataSession = ds;
        this.docId = docId;
    }

    /**
     * Записывает подписи на документ.
     *
     * @param output выходной поток для записи.
     * @return список кодов ключей подписей, для которых найден сертификат.
     * @throws IOException      при ошибке выгрузки.
     * @throws ServiceException при ошибке выгрузки.
     */
    public List writeSignatures(OutputStream output) throws IOException, ServiceException {
        // сначала запросим сведения о документе
        PersistentDocument doc = PrintExportService.loadDocument(this.docId, dataSession);

        // теперь создаем рекорд для получения данных
        DocumentContent docContent = RecordConverter.buildRecord(doc.getType(), doc.getContent());

        Map docContentMap = new HashMap();
        for (Iterator i = docContent.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            docContentMap.put(key, docContent.getValueByName(key));
        }

        List keyIds = new ArrayList();
        // Insertion order of headers is kept in the output.
        Map headers = new LinkedHashMap();

        // извлекаем списки подписей
        History h = new History(doc.getAttribule("H"));
        List signingHistory = h.getSigningRecords();
        boolean isManySigners = signingHistory.size() > 1;
        for (Iterator i = signingHistory.iterator(); i.hasNext(); ) {
            HistoryRecord signingRec = (HistoryRecord) i.next();
            String keyId = signingRec.getKeyId();
            // The "_group" suffix appears only when there are several signers. With a single
            // signer the keys are plain KEY_ID, SIGN_TS and SIGN.
            String groupPrefix = isManySigners ? "_" + signingRec.getSignGroup() : "";
            headers.put("KEY_ID" + groupPrefix, keyId);
            headers.put("SIGN_TS" + groupPrefix, DateUtils.formatDate(signingRec.getActionTime()));
            String signKey = extractSignerKey(keyId);
            // SIGN and the returned key id are added only for keys whose certificate was found.
            // KEY_ID and SIGN_TS are written regardless.
            if (signKey != null) {
                keyIds.add(keyId);
                headers.put("SIGN" + groupPrefix, signKey);
            }
        }

        // выгружаем то, что получилось
        DocumentExporter2 exporter = new DocumentExporter2(output);
        exporter.writeDocument(docContentMap, headers);
        return keyIds;
    }

    /**
     * Извлекает из сертификата для указанного ключа хранимое значение открытого ключа.
     *
     * @param keyId код ключа, для которого выполняется извлечение.
     * @return извлеченный открытый ключ или <tt>null</tt>, если сертификат для данного
     *         ключа не найден.
     */
    private String extractSignerKey(String keyId) {
        String certBundleXml = SignatureUtils.findSignature(keyId);
        if (certBundleXml == null) return null;

        XmlElement bundleEl = new XmlElement().parse(certBundleXml);
        XmlElement certEl = bundleEl.findElement("BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY");
        return certEl.getText();
    }

}
