package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.DocumentEvent2;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.LongComparator;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientDataImporter {
    private Map idCache=new HashMap();
    private Map externalToObjectIds=new HashMap();

    private ResponseSink outbox;
    private DataSession dataStore;
    private ObjectQuery deleteQuery;

    // Document types for which the server's "R" flag is kept
    private static final List documentTypes = Arrays.asList(new String[]{"doc/incoming_encashed_contract", "doc/letter",
            "doc/incoming_payment_request", "doc/bargain_confirmation", "doc/balance_confirmation", "doc/notice",
            "doc/cash_report", "doc/statement", "doc/corp_card_statement", "doc/investment_notice"});

    /**
     * Applies one server response: each child is delete, update, delete_attach, insert_attach or
     * certificates, and any other name aborts the whole pass with a ServiceException after earlier
     * children are already applied. A null node does nothing and pushes no progress message.
     */
    private void processDocs(XmlElement xmlNode) throws Exception {
        if (xmlNode==null)
            return;

        outbox.push(ActionResult.ok("PSSP-1", Messages.getMessage("ProcessServerDocs")));

        Long id;
        DocLinks link;
        int deleted=0, updated=0, created=0;
        String type;
        for (Enumeration l=xmlNode.getChildren();l.hasMoreElements();) {
            XmlElement docXml=(XmlElement)l.nextElement();
            String name=docXml.getName();
            SinkerServer.logMessage("[ServerResp] : processDocs (Обработка новых документов) : "+name);
            if ("delete".equals(name)) {
                String guid=docXml.getAttribute("id");
                // A delete for a guid not in idCache is silently skipped and not counted.
                if ((id=(Long)idCache.get(guid))==null)
                    continue;

                SinkerServer.logMessage(" Удаление: "+docXml);
                List linkList=getDocLinks(dataStore,id);
                for (Iterator links=linkList.iterator(); links.hasNext();) {
                    ObjectQuery linkQuery;
                    link=(DocLinks)links.next();

                    // Picks the link column by which end matches this document; ids are compared
                    // as Long references with ==, not by value.
                    if ((link.linkedId) == (id)) {
                        SinkerServer.logMessage(" Удаление линка linkedId = " + link.linkedId);
                        linkQuery=new ObjectQuery(DocLinks.class,"linkedId=={0}").
                            setParameter(0, id);
                    } else {
                        SinkerServer.logMessage(" Удаление линка targetId = " + link.targetId);
                        linkQuery=new ObjectQuery(DocLinks.class,"targetId=={0}").
                            setParameter(0, id);
                    }
                    
                    // ReplicationStatus rows hold a link id in doc_id, so they are removed before
                    // the links themselves; only the first matching status per link is deleted.
                    ObjectSet linkSet = dataStore.query(linkQuery);
                    for (int i=0;i<linkSet.size();i++) {
                        Long linkId = linkSet.getId(i);
                        ObjectSet links2 = dataStore.query(new ObjectQuery(
                            ReplicationStatus.class, "doc_id=={0}").
                            setParameter(0, linkId));
                        if (links2.size() != 0) {
                            dataStore.delete(links2.getId(0));
                        }
                    }
                    
                    dataStore.deleteByQuery(linkQuery);
                }
                dataStore.delete(id);
                SinkerServer.logMessage(" Удален документ");


                // Clears rows matched by deleteQuery for this document before dropping its id-map
                // row, whose object id came from externalToObjectIds at insert time.
                dataStore.deleteByQuery(deleteQuery.setParameter(0,id));
                dataStore.delete((Long)externalToObjectIds.get(guid));
                SinkerServer.logMessage(" Удалены ссылки");


                // Both maps must drop the guid together, or a later update would find a stale id
                // and try to load a deleted object.
                idCache.remove(guid);
                externalToObjectIds.remove(guid);
                deleted++;
            } else
            if ("update".equals(name)) {
                SinkerServer.logMessage(" Обновление: "+docXml);
                // The text carries two key-value blocks read in order from one Cp1251 stream:
                // headers first, then the document fields; swapping the two reads would mix them
                // up.
                ByteArrayInputStream bais=new ByteArrayInputStream(docXml.
                        getText().getBytes("Cp1251"));
                KeyValueContent headers=new KeyValueContent(bais,null);
                KeyValueContent keyValue=new KeyValueContent(bais,null);

                DocumentContent doc=RecordConverter.getTemplate(docXml.getAttribute("type"));
                // An unknown document type is skipped without counting and without touching stored
                // data.
                if (doc==null)
                    continue;
                doc.fillFrom(keyValue);

                PersistentDocument xml=new PersistentDocument();
                // OWNER_ID, ST and V must be present integers; a missing or non-numeric value
                // throws and stops the rest of the response.
                xml.setOwnerId(Long.parseLong(headers.getString("OWNER_ID")));
                xml.setType(doc.getType());
                xml.setContent(RecordConverter.toObjects(doc));
                String externalID = docXml.getAttribute("id");
                xml.setExternalID(externalID);
                int status = Integer.parseInt(headers.getString("ST"));
                xml.setStatus(status);
                SinkerServer.logMessage("[ServerResp] : processDocs (Новый документ) [ST] --> " + headers.getString("ST"));
                xml.setVersion(Integer.parseInt(headers.getString("V")));
                xml.setAttribule("H",headers.getString("H"));
                xml.setAttribule("SGS",headers.getString("SGS"));

                type = xml.getType();

                // The "R" flag is only kept for types in documentTypes; other types never get it
                // even if the server sends "1".
                if (("1".equals(headers.getString("R"))) &&
                        (documentTypes.contains(type))) {
                    xml.setAttribule("R", "1");
                } 

                // SGM is optional; an absent or empty value leaves the sign-group count unset.
                String sgm=headers.getString("SGM");
                if (sgm!=null && sgm.length()!=0)
                    xml.setSignGroups(Integer.parseInt(sgm));

                xml.setAttribule("M",headers.getString("M"));
                xml.setAttribule("C",headers.getString("C"));
                xml.setAttribule("CC",headers.getString("CC"));
                xml.setAttribule("OWN",headers.getString("OWN"));
                xml.setAttribule("RCPT",headers.getString("RCPT"));
                xml.setAttribule("BID",headers.getString("BID"));
                xml.setAttribule("OA",headers.getString("OA"));
                
                SinkerServer.logMessage("[ServerResp] : ST = " + headers.getString("ST"));


                // A guid not yet cached creates the document and its IdMapClass row, and both ids
                // are cached so later delete and attach commands can find them.
                if ((id=(Long)idCache.get(externalID)) == null) {
                    Long oid=dataStore.insert(xml);
                    IdMapClass cls = new IdMapClass(externalID, oid);
                    Long statusLinksId = dataStore.insert(cls);
                    idCache.put(externalID,oid);

                    externalToObjectIds.put(externalID, statusLinksId);

                    created++;

                    SinkerServer.logMessage(" Документ вставлен");
                } else {
                    PersistentDocument oldXml = (PersistentDocument) dataStore.
                        load(id);
                    // The attachment list "A" lives only on the client copy, so it is carried over
                    // from the stored document; without it an update would drop all attachments.
                    xml.setAttribule("A",oldXml.getAttribule("A"));
                    dataStore.update(id,xml);
                    SinkerServer.logMessage("[ServerResp] : processDocs (Документ существует-обновляем)[old ST] --> " + oldXml.getStatus());
                    SinkerServer.logMessage("[ServerResp] : processDocs (Документ существует-обновляем)[per ST] --> " + xml.getStatus());
                    // Only a version change counts as an update; a resend of the same version
                    // still overwrites the data but is not counted.
                    if (oldXml.getVersion()!=xml.getVersion())
                        updated++;

                    dataStore.deleteByQuery(deleteQuery.setParameter(0,id));
                    
                    SinkerServer.logMessage(" Документ обновлен");
                }


                // Status 6 raises a rejection notice built from title, number, date and the
                // server's M text; status 11 raises an inbox notice only for letters. Other
                // statuses push nothing.
                switch (status) {
                    case 6:
                        String title=doc.getTitle();
                        StringBuilder builder=new StringBuilder(title);
                        String nomVal=doc.getField("NUM_DOC"),
                                dateVal=doc.getField("DATE_DOC");
                        if (nomVal!=null && !nomVal.isEmpty())
                            builder.append(" N ").append(doc.formatValue(nomVal));
                        if (dateVal!=null && !dateVal.isEmpty())
                            builder.append(" от ").append(doc.formatValue(dateVal));
                        builder.append("\n").append(headers.getString("M"));

                        NamedValue2 nv=ActionResult.fail("REJECT"+externalID,
                                "OK","",builder.toString());
                        if (nv.value instanceof ActionResult) {
                            ActionResult ar=(ActionResult)nv.value;
                            // Takes the first ClientSyncInfo row; if none exists this fails.
                            ClientSyncInfo info = (ClientSyncInfo) 
                                (dataStore.query(new ObjectQuery(ClientSyncInfo.class, 
                                null))).get(0);

                            ar.setAttachment(new DocumentEvent2(doc.getType(),
                                    idCache.get(externalID).toString(), 
                                    info.clientId));

                        }
                        outbox.push(nv);
                        break;
                    case 11:
                        if ("doc/letter".equals(xml.getType())) {
                            nv=ActionResult.fail("INBOX"+externalID,
                                    "OK","",doc.getFieldValue("SUBJ_LETTER"));

                            if (nv.value instanceof ActionResult) {
                                ActionResult ar=(ActionResult)nv.value;
                                ClientSyncInfo info = (ClientSyncInfo) 
                                    (dataStore.query(new ObjectQuery(ClientSyncInfo.class, 
                                    null))).get(0);

                                ar.setAttachment(new DocumentEvent2(doc.getType(),
                                        ((Long)idCache.get(externalID)).toString(), 
                                        info.clientId));
                            }
                            outbox.push(nv);
                        }
                        break;
                }
            } else
            if ("delete_attach".equals(name)) {
                SinkerServer.logMessage(" Удаление вложения: " + docXml);
                String parentId=docXml.getAttribute("doc_id");
                String attachName=docXml.getAttribute("name");
                // An attachment command for an unknown parent document aborts processing with
                // error 4.
                if ((id=(Long)idCache.get(parentId))==null)
                    throw new ServiceException(4,
                            Messages.getMessage("NoDoc",parentId));

                PersistentDocument document=(PersistentDocument)dataStore.load(id);
                StringBuilder buffer=new StringBuilder();

                String attach=document.getAttribule("A");
                if (attach!=null && attach.length()>0)
                    try {
                        Object delName;
                        ByteArrayInputStream bais=new ByteArrayInputStream(
                                attach.getBytes("Cp1251"));
                        // Rewrites "A" without the entries whose NAME matches, deleting their
                        // stored Attachment objects. A parse error stops the scan and keeps only
                        // entries read so far.
                        for (KeyValueContent kvContent=
                                new KeyValueContent(bais,null); kvContent.remaining()>0;
                            kvContent=new KeyValueContent(bais,null)) {
                            delName = kvContent.getValue("NAME");
                            if (!delName.equals(attachName)) {
                                buffer.append(kvContent.toString());
                            } else {
                                dataStore.delete(new Long((String)kvContent.getValue("ID")));
                            }
                        }
                    } catch (IOException e) {}

                document.setAttribule("A",buffer.toString());
                dataStore.update(id,document);

            } else
            if ("insert_attach".equals(name)) {
                SinkerServer.logMessage(" Сохранение вложения: " + docXml);
                String attachId=docXml.getAttribute("id");
                String parentId=docXml.getAttribute("doc_id");
                String attachName=docXml.getAttribute("name");
                String contentType=docXml.getAttribute("content_type");

                if ((id=(Long)idCache.get(parentId))==null)
                    throw new ServiceException(4,
                            Messages.getMessage("NoDoc",parentId));

                PersistentDocument document=(PersistentDocument)dataStore.load(id);
                byte[] inputBuffer=Base64Encoder.decode(docXml.getText());
                Attachment attach = new Attachment();

                // "doc/attach" content is stored as raw bytes; anything else is parsed as
                // key-value data and re-serialized.
                if ("doc/attach".equals(contentType))
                    attach.setBytes(inputBuffer);
                else {
                    ByteArrayInputStream bais=new ByteArrayInputStream(inputBuffer);
                    KeyValueContent kvContent=new KeyValueContent(bais,"Cp1251");
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    kvContent.writeTo(baos);
                    attach.setBytes(baos.toByteArray());
                }

                attach.externalId=attachId;
                attach.setType(contentType);
                Long attachObjectId=dataStore.insert(attach);

                KeyValueContent inAttach=new KeyValueContent("");
                inAttach.setField("ID",attachObjectId.toString());
                inAttach.setField("NAME",attachName);
                // SIZE is the decoded byte length as received, not the re-serialized length.
                inAttach.setField("SIZE",Integer.toString(inputBuffer.length));

                String attachList=document.getAttribule("A");
                if (attachList==null)
                    attachList="";

                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                // The new entry is appended after the existing list, then reorderAttachments puts
                // the list in external-id order and saves it.
                baos.write(attachList.getBytes("Cp1251"));
                inAttach.writeTo(baos);
                document.setAttribule("A",baos.toString("Cp1251"));

                reorderAttachments(id,document);
            } else
            if ("certificates".equals(name)) {
                storeCertificates(docXml);
            } else
                throw new ServiceException(4,
                        Messages.getMessage("ServerRespError"));
        }

        String message=Messages.getMessage(
                "SyncStateInfo_3",
                new Object[]{Integer.toString(created),
                    Integer.toString(updated), Integer.toString(deleted)}
        );
        // Final summary in the form created/updated/deleted, for example "2/1/0".
        outbox.push(ActionResult.fail("PSSP-1","OK",
                created+"/"+updated+"/"+deleted,message));
        
        SinkerServer.logMessage("На клиенте добавлено: " + created + ", обновлено: " + updated + ", удалено: " + deleted + " документов");

    }

    /**
     * Rebuilds the "A" list so entries follow ascending numeric external id of their stored
     * Attachment, then saves the document. Each entry's Attachment externalId must parse as a Long
     * or this throws; entries sharing an external id collapse to one, the last read winning.
     * Example: externalIds "12", "3", "7" are written back as 3, 7, 12.
     */
    private void reorderAttachments(Long id, PersistentDocument document) throws ChainedException, IOException {
        Map newA=new HashMap();
        String attachStr=document.getAttribule("A");
        ByteArrayInputStream bais=new ByteArrayInputStream(attachStr.getBytes("Cp1251"));
        for (KeyValueContent kvContent=new KeyValueContent(bais,"Cp1251"); kvContent.remaining()>0;
             kvContent=new KeyValueContent(bais,"Cp1251")) {
            Long attachObjectId=new Long((String)kvContent.getValue("ID"));
            Attachment attachment=(Attachment)dataStore.load(attachObjectId);
            newA.put(new Long(attachment.externalId),kvContent);
        }

        Long[] keys=(Long[])newA.keySet().toArray(new Long[newA.size()]);
        MergeSort.sort(keys,new LongComparator());
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        for (int i=0;i<keys.length;i++) {
            KeyValueContent kvContent=(KeyValueContent)newA.get(keys[i]);
            kvContent.writeTo(baos);
        }
        document.setAttribule("A",baos.toString("Cp1251"));

        dataStore.update(id,document);
    }

    /**
     * A null enumeration is a no-op; each element must be an XmlElement.
     */
    private void processItems(Enumeration items, String context) throws Exception {
        if (items==null)
            return;

        while (items.hasMoreElements())
            processItem((XmlElement)items.nextElement(), context);
    }
    
}
