/*
 * Exports one stored letter document to an output stream and reports its attachments. export loads
 * the document by id and copies its record fields into a map for the LetterExportInfo header. It
 * adds mailbox and branch names from two reference directories, derives attachment file names from
 * the target file name, and then writes the letter. Attachment metadata comes from the document's
 * A attribute, read as a sequence of encoded text blocks.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.letters.LetterExportInfo;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.service.Response;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.PersistentDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DocumentExporter3 {
    
    /**
     * Used both to load the document and as the $client_db parameter for directory lookups.
     */
    private DatabaseSession clientDb;
    
    private long docId;
    
    public DocumentExporter3(DatabaseSession clientDb, long docId) {
        this.clientDb = clientDb;
        this.docId = docId;
    }
    
    public List export(String fileName, OutputStream out) throws ServiceException {
        PersistentDocument doc = PrintExportService.loadDocument(docId, clientDb);
        DocumentContent dc = RecordConverter.buildRecord(doc.getType(), doc.getContent());
        Map dcMap = new HashMap();
        // The record is copied key by key into a plain HashMap, which is what the export header is
        // built from.
        for (Iterator i = dc.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            dcMap.put(key, dc.get(key));
        }
        LetterExportInfo exportHeader = new LetterExportInfo(dcMap);
        
        String mbId = (String) dcMap.get("MAILBOX_ID");
        // The mailbox name is set only if MAILBOX_ID is present and found in the 2.mailboxes
        // directory. The branch name also needs the mailbox's DEPARTMENT_ID to be found in
        // 1.branches, so a miss at any step leaves that name unset without an error.
        if (StringUtils.hasText(mbId)) {
            ParameterMap mpm = findDirectoryRecord("2.mailboxes").getRecord(mbId);
            if (mpm != null) {
                exportHeader.setMailBoxName((String) mpm.getValue("NAME"));
                
                String deptId = String.valueOf(mpm.getValue("DEPARTMENT_ID"));
                if (StringUtils.hasText(deptId)) {
                    
                    ParameterMap dpm = findDirectoryRecord("1.branches").getRecord(deptId);
                    if (dpm != null) {
                        exportHeader.setBranchName((String) dpm.getValue("NAME"));
                    }
                }
            }
        }
        
        List attachList = parseAttachments(doc);
        if (attachList != null) {
            // The base name runs from the last slash to the last dot, and keeps the slash because
            // nameStart is its own index. So "out/letter.xml" gives "/letter", "letter" with no
            // dot gives "letter", and "a.b/c", whose dot comes before the slash, gives "/c".
            int nameStart = Math.max(fileName.lastIndexOf("/"), 0);
            int nameEnd = fileName.lastIndexOf(".");
            if (nameEnd <= nameStart) {
                nameEnd = fileName.length();
            }
            String baseName = fileName.substring(nameStart, nameEnd);
            
            List attachFileNames = new ArrayList();
            for (Iterator i = attachList.iterator(); i.hasNext();) {
                Map attachMap = (Map) i.next();
                String attachObjName = (String) attachMap.get("attachName");
                // Each attachment file name is the base name used as a folder, followed by the
                // attachment's NAME.
                attachFileNames.add(baseName + "/" + attachObjName);
            }
            exportHeader.setAttachFileNameList(attachFileNames);
            
        }
        
        LetterExporter lexp = new LetterExporter(exportHeader, out);
        lexp.writeLetter();
        // Returns null when the document has no attachment attribute or it could not be parsed;
        // otherwise returns a list, possibly empty, of maps holding attachId and attachName.
        return attachList;
    }
    
    /**
     * Runs a ReferenceContentsLoader for the given directory SID against the client database and
     * returns its data as a RecordSet.
     */
    private RecordSet findDirectoryRecord(String sid) throws ServiceException {
        Properties prop = new Properties();
        prop.put("$client_db", clientDb);
        prop.put("SID", sid);
        ServiceRequest sr = new ServiceRequest(null, null, prop, null);
        ReferenceContentsLoader srv = new ReferenceContentsLoader();
        Response rs = srv.handle(sr);
        return (RecordSet) rs.getData();
    }
    
    private List parseAttachments(PersistentDocument doc) {
        
        List attaches = new ArrayList();
        String attribute = doc.getAttribule("A");
        if (!StringUtils.hasText(attribute)) {
            return null;
        }
        
        InputStream istream = null;
        try {
            // The attribute text is encoded to Cp1251 bytes and decoded with the same charset, so
            // the round trip keeps the characters that Cp1251 can represent.
            istream = new ByteArrayInputStream(attribute.getBytes("Cp1251"));
            EncodedText etxt = new EncodedText(istream, "Cp1251");
            
            // Reads blocks from the same stream one after another; the first block with no entries
            // ends the loop.
            while (etxt.size() > 0) {
                Map atMap = new HashMap();
                atMap.put("attachId", etxt.getString("ID"));
                atMap.put("attachName", etxt.getString("NAME"));
                attaches.add(atMap);
                etxt = new EncodedText(istream, "Cp1251");
            }
        } catch (Exception ex) {
            SinkerServer.logError("Ошибка при получении информации о вложениях письма с идентификатором \"" + docId + "\"", ex);
            return null;
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (Exception ex) {}
            }
        }
        
        return attaches;
    }
    
}
