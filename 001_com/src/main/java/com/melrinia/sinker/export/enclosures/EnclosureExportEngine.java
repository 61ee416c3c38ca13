/*
 * Writes one stored document's enclosure to the caller's stream, adding signer properties built
 * from the document's "H" attribute history. export converts the stored content to typed form and
 * walks the signer records in order. For each signer it adds the key id and formatted signing
 * time, plus the public key when a certificate exists, to an ordered property map, then hands
 * content and map to the exporter. getPublicKey fetches an operator key certificate and reads the
 * key text out of its XML.
 */
package com.melrinia.sinker.export.enclosures;

import com.melrinia.ibank.export.machine.enclosures.EnclosureIBank2Exporter;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.util.KeyCertificateUtils;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EnclosureExportEngine {

    /**
     * Returns the key ids, in history order, of signers whose certificate was found. A signer
     * without a certificate still gets KEY_ID and SIGN_TS entries but no SIGN entry.
     */
    public List<String> export(PersistentDocument document, OutputStream out) throws IOException, SinkerException {
        TypedContent content = ContentConverter.toTypedContent(document.getType(), document.getContent());
        List<String> signedKeys = new ArrayList<String>();
        // The insertion-ordered map keeps properties grouped signer by signer, in the order the
        // history lists them.
        Map<String, String> customProps = new LinkedHashMap<String, String>();

        InfHistory infHistory = HistoryParser.parseHistory(document.getAttribule("H"));
        List<InfHistoryRecord> historyRecords = infHistory.getSigners();

        // with several signers every property name gets the sign level as a suffix
        boolean isMultiple = historyRecords.size() > 1;
        for (InfHistoryRecord signer : historyRecords) {
            String keyId = signer.getKeyId();

            // Two signers at levels 1 and 2 give KEY_ID_1, SIGN_TS_1, KEY_ID_2 and SIGN_TS_2,
            // while a single signer gives plain KEY_ID and SIGN_TS. Signers sharing a level write
            // the same names, and the later one replaces the earlier.
            String keyPostFix = isMultiple ? "_" + signer.getSignLevel() : "";

            customProps.put("KEY_ID" + keyPostFix, keyId);
            customProps.put("SIGN_TS" + keyPostFix, TimeFormater.format(signer.getActionTime()));

            String publicKey = getPublicKey(keyId);
            if (publicKey != null) {
                signedKeys.add(keyId);
                customProps.put("SIGN" + keyPostFix, publicKey);
            }
        }

        EnclosureIBank2Exporter exporter = new EnclosureIBank2Exporter(out);
        exporter.export(content, customProps);

        return signedKeys;
    }



    /**
     * Returns null when no certificate is stored for the key id. Otherwise it parses the
     * certificate and returns the content of the KEY node under the subject's public key info.
     */
    private String getPublicKey(String keyId) {
        String keyCertificate = KeyCertificateUtils.getPublicOperatorKeyCertificate(keyId);
        if (keyCertificate == null)
            return null;

        XmlElement keyCertXml = XmlElement.makeFromString(keyCertificate);
        return keyCertXml.getSingleNode("BIFITCERT/SUBJECT/PUBLIC_KEY_INFO/KEY").getContent();
    }
}
