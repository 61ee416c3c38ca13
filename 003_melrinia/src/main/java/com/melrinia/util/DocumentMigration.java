/*
 * For databases whose version compares below 2.0.23.9009, writes "0" into the attachment-count
 * field of every stored document of eight listed types. upgradeResources sets up a resource
 * service with one handler mapping, then walks the types. For each type, lookupAttachmentId
 * fetches the entity resource and returns the ID of its field named ATT_CNT, and setDefaultField
 * then updates every document of that type. A type with a failed request or no such field is
 * skipped. Any exception ends the whole pass and is only printed.
 */
package com.melrinia.util;

import com.melrinia.service.Response;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.ServiceRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

final class DocumentMigration {
    /**
     * Each entry starts with the four-character prefix "doc/", which lookupAttachmentId strips
     * with substring(4) to build the resource id.
     */
    private static final Collection docTypes = Arrays.asList(
            "doc/ua_currency_convert",
            "doc/ua_currency_payment",
            "doc/ua_currency_purchase",
            "doc/ua_currency_sale",
            "doc/pay_sheet",
            "doc/card_prolongation",
            "doc/fire_staff_order",
            "doc/assign_card_order");

    private DocumentMigration() {
    }

    // для документов заданных типов записываем "0" в поле по идентификатору
    // поля ATT_CNT из ресурса документа
    static void upgradeResources(DatabaseSession conn, String baseVersion) {
        // только для баз версии ниже 2.0.23.9009
        if (CodecUtils.compareVersions(baseVersion, "2.0.23.9009") < 0) {
            // One try surrounds the whole loop, so an exception on one type also skips every type
            // after it.
            try {
                // для получения ресурса
                com.melrinia.harver.core.EntityResourceService resService = new com.melrinia.harver.core.EntityResourceService();
                resService.loadMappings(new XmlElement().parse("<Handler " +
                        "name=\"com.melrinia.harver.core.FRMWTransport\" protocol=\"svtp\"></Handler>"), null);

                Iterator it = docTypes.iterator();
                while (it.hasNext()) {
                    String docType = (String) it.next();
                    // получаем идентификатор поля вложений по ресурсу типа документа
                    String attachId = lookupAttachmentId(docType, resService);
                    // если не нашли, то переходим к следующему
                    if (null == attachId) {
                        continue;
                    }

                    // Reached only when an attachment field ID was found for this type.
                    setDefaultField(conn, docType, attachId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Получение идентификатора поля ATT_CNT из ресурса документа
    private static String lookupAttachmentId(String docType, com.melrinia.harver.core.EntityResourceService resService)
            throws InterpreterException, LoadException, IOException {
        // запрашиваем ресурсы по заданному типу документа (классу)
        RequestBatch batch = new RequestBatch();
        Properties params = new Properties();
        // For example, "doc/pay_sheet" becomes the resource id "entity/pay_sheet".
        params.put("RID", "entity/" + docType.substring(4));
        batch.addRequest("doc_resource", "GET_RESOURCES", params, null);
        ServiceRequest req = new ServiceRequest(null, "GET_RESOURCES", params, null);
        Response res = resService.executeTask(req);
        // A Throwable in the response data marks a failed request. Returning null makes the caller
        // move on to the next type.
        if (res.data instanceof Throwable) {
            return null;
        }
        // получаем описание поля ATT_CNT
        XmlElement field = (XmlElement) ResourceLoader.readDocument(null,
                new ByteArrayInputStream((byte[]) res.data), true).getFieldValue(docType);
        // The parsed resource is looked up by the full type string, then the child field whose
        // NAME is ATT_CNT is selected. Its ID attribute is the result.
        field = field.selectNode("field[@NAME=ATT_CNT]");
        // если поле не найдено
        if (null == field) {
            return null;
        }

        // значение атрибута ID
        return field.getAttribute("ID");
    }

    /**
     * Finds documents with a query whose condition embeds docType in double quotes. Each result is
     * read, given "0" under attId in its default container, and written back under its key from
     * the same result set.
     */
    private static void setDefaultField(DatabaseConnection conn, String docType, String attId) throws DocSyncException {
        // ищем все документы заданного типа
        SortableObjectSet qr = conn.query(new ObjectQuery(PersistentDocument.class, "type==\"" + docType + "\""));
        // обновляем документы
        for (int i = 0; i < qr.size(); ++i) {
            PersistentDocument doc = (PersistentDocument) qr.getObject(i);

            doc.getDefaultCont().set(attId, "0");
            conn.update(qr.getKey(i), doc);
        }
    }
}
